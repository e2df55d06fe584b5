/*
 * Exercises the agent service's HTTP routes in an in-process Ktor test application, each test
 * against its own temporary directory. serve installs the service, posts that directory to
 * set-working-dir and asserts OK before the test body runs, so every relative path in a request
 * resolves inside it. The local post overload sends a JSON body, and ok() reads the body and fails
 * the test on any non-OK status. The tests cover file and document editing, confinement of paths
 * to the working directory, git, syntax queries, text search, fuzzy resolution and the API
 * description page.
 */
package ai.grazie.code.research.agents.server

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlinx.coroutines.delay
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AgentServiceTest {
    /**
     * Each test instance makes a fresh temporary directory, which serve sets as the service's
     * working directory.
     */
    private val dir: Path = Files.createTempDirectory("agent-service")

    private val kotlinFile = "class Greeter {\n    fun greet(name: String) = println(name)\n}\n\nfun main() {\n    Greeter().greet(\"you\")\n}\n"

    init {
        // Set in init, so the property exists before any test application starts.
        System.setProperty("CE_VERSION", "test")
    }

    private fun serve(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { service() }
        assertEquals(HttpStatusCode.OK, client.post("/file-system/set-working-dir", """{"workingDir":"$dir"}""").status)
        block()
    }

    /**
     * With no body given it sends an empty JSON object, as the get-working-dir call needs.
     */
    private suspend fun HttpClient.post(path: String, body: String = "{}"): HttpResponse = post(path) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /**
     * Reads the body before asserting, so a failing status shows the service's error text as the
     * message.
     */
    private suspend fun HttpResponse.ok(): String = bodyAsText().also { assertEquals(HttpStatusCode.OK, status, it) }

    @Test
    fun `files and documents are created, written, listed and deleted under the working directory`() = serve {
        client.post("/file-system/create-directory", """{"parentDirectory":".","name":"src"}""").ok()
        client.post("/file-system/create-file", """{"parentDirectory":"src","name":"a.txt"}""").ok()
        client.post("/document/set-file-text", """{"filePath":"src/a.txt","text":"one\ntwo"}""").ok()
        client.post("/document/set-file-text", """{"filePath":"src/a.txt","text":"2","range":{"start":{"line":1,"column":0},"end":{"line":1,"column":3}}}""").ok()
        assertEquals("""{"text":"one\n2"}""", client.post("/document/get-file-text", """{"filePath":"src/a.txt"}""").ok())
        // The listing gives paths relative to the working directory, not to the listed directory.
        assertEquals("""{"listing":["src/a.txt"]}""", client.post("/file-system/list-directory", """{"directory":"src"}""").ok())
        client.post("/file-system/delete-file", """{"parentDirectory":"src","name":"a.txt"}""").ok()
        assertFalse(dir.resolve("src/a.txt").exists())
        assertContains(client.post("/file-system/get-working-dir").ok(), dir.toString())
    }

    @Test
    fun `a path or name that leaves the working directory is refused with 400`() = serve {
        // A real file just outside the working directory means a refusal cannot come from the file
        // being absent.
        Files.writeString(dir.parent.resolve("outside.txt"), "secret")
        // A relative escape with ".." and an absolute path outside the directory must both be
        // refused.
        assertEquals(HttpStatusCode.BadRequest, client.post("/document/get-file-text", """{"filePath":"../outside.txt"}""").status)
        assertEquals(HttpStatusCode.BadRequest, client.post("/document/get-file-text", """{"filePath":"${dir.parent}/outside.txt"}""").status)
        assertEquals(HttpStatusCode.BadRequest, client.post("/file-system/create-file", """{"parentDirectory":".","name":"../x.txt"}""").status)
        // A name of "." resolves to the parent directory itself, and deleting it must be refused.
        assertEquals(HttpStatusCode.BadRequest, client.post("/file-system/delete-file", """{"parentDirectory":".","name":"."}""").status)
        assertEquals(HttpStatusCode.BadRequest, client.post("/text-search/search", """{"filePath":"..","query":"secret","isRecursive":true,"isRegex":false,"dirsToIgnore":"","traversalLimit":100,"maxItems":10}""").status)
        // The refused create must leave nothing behind outside the working directory.
        assertFalse(dir.parent.resolve("x.txt").exists())
    }

    @Test
    fun `git branch, checkout and commit run in the working directory`() = serve {
        // Builds a repository with a git identity and one empty commit, so HEAD exists for
        // branching and the later reset; every git process must exit with 0.
        for (args in listOf(listOf("init", "-q"), listOf("config", "user.email", "dev@example.com"), listOf("config", "user.name", "dev"), listOf("commit", "-q", "--allow-empty", "-m", "start"))) {
            assertEquals(0, ProcessBuilder(listOf("git") + args).directory(dir.toFile()).start().waitFor())
        }
        dir.resolve("a.txt").writeText("a")
        client.post("/vcs/git-branch", """{"branchName":"feature"}""").ok()
        client.post("/vcs/git-checkout", """{"branchName":"feature"}""").ok()
        assertContains(client.post("/vcs/git-commit", """{"commitMessage":"Add a"}""").ok(), "Add a")
        val log = ProcessBuilder("git", "log", "--format=%s %D").directory(dir.toFile()).start().inputStream.reader().readText()
        // %D prints the refs of each commit, so "HEAD -> feature" shows the commit landed on the
        // branch that was checked out.
        assertContains(log, "Add a HEAD -> feature")
        // a.txt must be gone afterwards, so resetting one commit must also restore the working
        // tree, not only move the branch.
        client.post("/vcs/git-reset", """{"commitsCount":1}""").ok()
        assertFalse(dir.resolve("a.txt").exists())
    }

    @Test
    fun `the syntax routes name and cut out the declarations of a file`() = serve {
        dir.resolve("Main.kt").writeText(kotlinFile)
        assertEquals("""{"functionsNames":["greet","main"]}""", client.post("/ast/get-file-functions-names", """{"filePath":"Main.kt"}""").ok())
        assertEquals("""{"classesNames":["Greeter"]}""", client.post("/ast/get-file-classes-names", """{"filePath":"Main.kt"}""").ok())
        assertContains(client.post("/ast/get-file-class-code", """{"filePath":"Main.kt","className":"Greeter"}""").ok(), "fun greet")
        // The functions used by main include the constructor call Greeter as well as greet.
        assertEquals("""{"functions":["Greeter","greet"]}""", client.post("/ast/get-functions-used-by-function", """{"filePath":"Main.kt","functionName":"main"}""").ok())
    }

    @Test
    fun `text search finds plain and regex matches relative to the working directory`() = serve {
        Files.createDirectories(dir.resolve("src"))
        dir.resolve("src/Main.kt").writeText(kotlinFile)
        // maxItems 1 keeps a single match, and "build" is the directory to skip.
        fun search(query: String, regex: Boolean) =
            """{"filePath":".","query":"$query","isRecursive":true,"isRegex":$regex,"dirsToIgnore":"build","traversalLimit":100,"maxItems":1}"""
        val match = """{"results":[{"filePath":"src/Main.kt","range":{"start":{"line":1,"column":8},"end":{"line":1,"column":12}}}]}"""
        assertEquals(match, client.post("/text-search/search", search("greet", false)).ok())
        // The regular expression form must give the same single match as the plain query.
        assertEquals(match, client.post("/text-search/search", search("gr[e]+t", true)).ok())
    }

    @Test
    fun `fuzzy resolve answers 503 until an index is built, then finds the definition`() = serve {
        dir.resolve("Main.kt").writeText(kotlinFile)
        val request = """{"filePath":"Main.kt","position":{"line":5,"column":16}}"""
        // Before any index is built, the route answers 503 rather than an empty result.
        assertEquals(HttpStatusCode.ServiceUnavailable, client.post("/fuzzy-resolve/get-definitions", request).status)
        assertEquals("""{"isSuccessful":true}""", client.post("/fuzzy-resolve/index", """{"projectRoot":"."}""").ok())
        val expected = """{"definitions":[{"filePath":"${dir.resolve("Main.kt")}","position":{"line":1,"column":8}}]}"""
        var answer = ""
        // The index may not be ready at once, so the test polls up to 50 times with 100 ms pauses,
        // about five seconds, until the answer matches.
        for (attempt in 1..50) {
            answer = client.post("/fuzzy-resolve/get-definitions", request).ok()
            if (answer == expected) break
            delay(100)
        }
        assertEquals(expected, answer)
    }

    @Test
    fun `the Swagger page shows the generated description of the routes`() = serve {
        assertContains(client.get("/swagger-ui/index.html").ok(), "swagger-ui")
        val spec = client.get("/static/swagger/api.yaml").ok()
        // The spec must name both a document route and a Python go-to-definition route; the whole
        // spec is the failure message.
        assertTrue("/document/get-file-text:" in spec && "/lsp/python/go-to-definition:" in spec, spec)
    }
}
