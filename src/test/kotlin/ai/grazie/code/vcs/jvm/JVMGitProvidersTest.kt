/*
 * Tests the git log and diff providers against a real repository that the git command builds in a
 * temporary directory. git passes a fixed author with -c and reads all the merged output before
 * waiting, so a full pipe cannot block it, then fails on a non-zero exit. commit writes, stages
 * and commits a file, adding the body as a second -m only when one is given.
 */
package ai.grazie.code.vcs.jvm

import ai.grazie.code.vcs.model.GitRef
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class JVMGitProvidersTest {
    private val repo: File = Files.createTempDirectory("git").toFile()

    private fun git(vararg args: String) {
        val process = ProcessBuilder("git", "-c", "user.name=Ann", "-c", "user.email=ann@example.org", *args)
            .directory(repo).redirectErrorStream(true).start()
        process.inputStream.readAllBytes()
        check(process.waitFor() == 0) { "git ${args.toList()} failed" }
    }

    private fun commit(file: String, text: String, subject: String, body: String = "") {
        File(repo, file).writeText(text)
        git("add", file)
        git("commit", "-q", "-m", subject, *(if (body.isEmpty()) emptyArray() else arrayOf("-m", body)))
    }

    @Test
    fun `log and diff return the commits and changes made`() = runBlocking {
        git("init", "-q")
        commit("a.txt", "one\n", "First")
        commit("a.txt", "one\ntwo\n", "Second", "With a body\nover two lines")
        File(repo, "b.txt").writeText("staged\n")
        git("add", "b.txt")

        // The range HEAD~1 to HEAD yields only the newer commit, whose two-line body is kept
        // whole.
        val commits = JVMGitLogProvider.log("HEAD~1" to "HEAD", repo)
        assertEquals(listOf("Second"), commits.map { it.meta.subject })
        assertEquals("With a body\nover two lines", commits.single().meta.body.trim())
        assertEquals("Ann", commits.single().meta.author.name)
        val head = JVMGitLogProvider.headCommit(repo)!!
        assertEquals(commits.single(), head)

        val commitDiff = JVMGitDiffProvider.diff(GitRef(repo, head))
        assertContains(commitDiff, "+two")
        // The diff of a commit leaves out b.txt, which is staged but not committed.
        assertFalse(commitDiff.contains("b.txt"))

        // Without a commit, the diff shows staged changes; limited to a.txt, which has nothing
        // staged, it is empty.
        val staged = JVMGitDiffProvider.diff(repo)
        assertContains(staged, "+staged")
        assertEquals("", JVMGitDiffProvider.diff(repo, listOf("a.txt")))
    }
}
