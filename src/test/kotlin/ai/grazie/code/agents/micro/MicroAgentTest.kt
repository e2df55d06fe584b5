/*
 * Runs each micro-agent against the service reached through GrazieCodePromptExecutor and checks
 * the tools it offers, the tools it calls and the answer it gives. The executor is wrapped so that
 * each prompt is recorded in [sent] together with its offered tools. A shared handler records the
 * name of each tool called. Files come from an in-memory virtual file system holding /src/App.kt.
 * The exception is the two repo-map tests, which write two Kotlin files into a temporary directory
 * and build a repo map from them. Inputs carry CALL lines that the assertions expect the service
 * to answer as tool calls.
 */
package ai.grazie.code.agents.micro

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.micro.context.ContextMicroAgentTool
import ai.grazie.code.agents.micro.context.ProjectContextMicroAgent
import ai.grazie.code.agents.micro.context.RepoMapContextMicroAgent
import ai.grazie.code.agents.micro.dod.CodeDODFeature
import ai.grazie.code.agents.micro.explore.ExploreMicroAgent
import ai.grazie.code.agents.micro.dod.DefinitionOfDone
import ai.grazie.code.agents.micro.query.QueryAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.agents.micro.query.find.RepoMapTools
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.jetbrains.code.prompt.dsl.prompt
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.agents.swe.write.WriteAgent
import ai.grazie.code.features.repomap.cli.buildWorkspaceSnapshot
import ai.grazie.code.features.repomap.cli.references.buildRepoMapOnAllReferences
import ai.grazie.code.features.websearch.WebSearchFeature
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.search.content.scan.ScanContentSearchProvider
import ai.grazie.code.files.model.search.structure.scan.FilterStructureSearchProvider
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.provider.VfsFileSystemProvider
import ai.grazie.code.files.vfs.vfs
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.grazie.GrazieCodePromptExecutor
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MicroAgentTest {
    /** The prompts sent, with the tools offered. */
    private val sent = mutableListOf<Pair<Prompt, List<ToolDescriptor>>>()

    /**
     * Authenticates with V5 data made of a token and an agent. The same client also supplies the
     * task stream that web search uses.
     */
    private val client = SuspendableAPIGatewayClient("http://localhost", SuspendableHTTPClient.WithV5(auth = AuthData("token", GrazieAgent("test", "dev"))))

    /**
     * Only the two-argument execute is recorded; every other member, including the default
     * overloads, forwards straight to real through delegation.
     */
    private val executor: CodePromptExecutor = GrazieCodePromptExecutor(client).let { real ->
        object : CodePromptExecutor by real {
            override suspend fun execute(prompt: Prompt, tools: List<ToolDescriptor>): List<Message.Response> =
                real.execute(prompt, tools).also { sent += prompt to tools }
        }
    }

    /**
     * App.kt holds "Helo", the typo that the write test fixes.
     */
    private val memory = vfs { folder("src") { file("App.kt", "fun main() = println(\"Helo\")") } }
    private val fs = VfsFileSystemProvider(memory)
    private val called = mutableListOf<String>()
    private val handler = EventHandler { onToolCall { _, tool, _ -> called += tool.name } }
    /**
     * The write, find, project-context and query tests share this instance, so its prompts also
     * land in [sent].
     */
    private val find = FindMicroAgent(fs, ScanContentSearchProvider(fs), FilterStructureSearchProvider(fs), handler, executor)

    @Test
    fun definitionOfDoneIsParsedFromTheStructuredAnswer() = runBlocking {
        val dod = CodeDODFeature(EventHandler {}, executor).execute("Add a --verbose flag", "A Kotlin CLI project")
        assertEquals(DefinitionOfDone(emptyList(), emptyList()), dod)
        // Exactly one prompt was sent. It sets a JSON schema and offers no tools, so the
        // definition of done comes from a structured answer.
        val (prompt, tools) = sent.single()
        assertTrue(prompt.params.schema != null && tools.isEmpty())
        // The task and the project description both end up in the last message of that prompt.
        assertTrue(prompt.messages.last().content.let { "Add a --verbose flag" in it && "A Kotlin CLI project" in it })
    }

    @Test
    fun writeAgentThinksReadsAndEditsTheFile() = runBlocking {
        // The blank line separates the first turn's think and read_file calls from the second
        // turn's edit.
        val answer = WriteAgent(find, fs, handler, executor).execute(
            """
            Fix the typo in /src/App.kt
            CALL think {"thought":"Read the file first"}
            CALL read_file {"path":"/src/App.kt"}

            CALL file_system_edit_file {"path":"/src/App.kt","original":"Helo","replacement":"Hello"}
            """.trimIndent()
        )
        assertEquals(listOf("think", "read_file", "file_system_edit_file"), called)
        // The edit replaced "Helo" with "Hello" in the in-memory file itself.
        assertEquals("fun main() = println(\"Hello\")", memory.getFile(VirtualPath.of("/src/App.kt"))?.content)
        assertTrue("Successfully edited file" in answer, answer)
    }

    @Test
    fun findAgentOffersItsSearchToolsAndAnswersInItsStructure() = runBlocking {
        val result = find.execute("Where is main?", VirtualPath.ROOT)
        // The expected result is an empty text with no entries.
        assertEquals(FindMicroAgentTool.Result("", emptyList()), result)
        val (prompt, tools) = sent.first()
        // containsAll is used because the find agent may offer more than these three tools.
        assertTrue(tools.map { it.name }.containsAll(listOf("read_file", "search_paths_by_glob", "search_contents_by_regex")), "$tools")
        // The workspace listing went to the LLM with the query.
        assertTrue(prompt.messages.any { it is Message.User && "App.kt" in it.content && "Where is main?" in it.content })
    }

    @Test
    fun projectContextAgentOffersFindReadListAndSummaryTools() = runBlocking {
        val answer = ProjectContextMicroAgent(find, fs, handler, executor).execute("What does App.kt print?")
        // The stand-in answers the quoted query in text.
        assertTrue("> What does App.kt print?" in answer, answer)
        // There was one prompt, and its offered tools match this exact list and order.
        assertEquals(listOf("find_in_codebase", "read_file", "list_directory", "summarize-file"), sent.single().second.map { it.name })
    }

    @Test
    fun exploreAgentListsTheProject() = runBlocking {
        val explore = ExploreMicroAgent(VirtualPath.ROOT, fs, handler, executor)
        // The agent's own request holds no tool call, so the stand-in answers it in text.
        assertTrue("Explore the project located at /" in explore.execute())
        // list_directory is among the tools offered in the only prompt sent.
        assertTrue(sent.single().second.any { it.name == "list_directory" })
    }

    @Test
    fun webSearchAgentSearchesTheWeb() = runBlocking {
        val agent = WebSearchMicroAgent(WebSearchFeature(client.tasksWithStreamData()), handler, executor)
        // The search finds nothing for this query, and the agent's answer says so with the query
        // quoted.
        val answer = agent.execute("CALL web_search {\"query\":\"Kotlin 2.2 release date\"}")
        assertEquals(listOf("web_search"), called)
        assertTrue("Nothing was found on the web for \"Kotlin 2.2 release date\"" in answer, answer)
    }

    @Test
    fun queryAgentAnswersWithFindWebSearchSummaryReadAndListTools() = runBlocking {
        val search = WebSearchMicroAgent(WebSearchFeature(client.tasksWithStreamData()), handler, executor)
        val answer = QueryAgent(VirtualPath.ROOT, fs, find, search, handler, executor).execute("What does App.kt print?")
        assertTrue("> What does App.kt print?" in answer, answer)
        // The whole list is compared, so the order of the tools offered matters.
        assertEquals(listOf("find_in_codebase", "deep_web_search", "summarize-file", "read_file", "list_directory"), sent.single().second.map { it.name })
    }

    @Test
    fun repoMapContextRanksTheFilesOfTheEntitiesInTheQuery() = runBlocking {
        // Main.kt calls start, which is defined in Start.kt, giving the repo map one reference
        // across files.
        val root = createTempDirectory("repomap")
        root.resolve("Main.kt").writeText("fun main() {\n    start()\n}\n")
        root.resolve("Start.kt").writeText("fun start() {}\n")
        // coroutineScope gives the map builder a scope and waits for its work before the
        // assertions run.
        val answer = coroutineScope {
            val map = buildRepoMapOnAllReferences(buildWorkspaceSnapshot(root), this)
            // The context agent is wrapped as a tool and offered to a plain react agent, which
            // calls it through the CALL line.
            val context = ContextMicroAgentTool(RepoMapContextMicroAgent(root, JVMFileSystemProvider.ReadOnly, map, handler, executor))
            val agent = MicroReactAgent.create("context", prompt("context") {}, ToolRegistry { stage { tool(context) } }, handler, executor)
            agent.execute { it.run("CALL agent_repomap_context {\"query\":\"Where is start defined?\"}") }
        }
        assertEquals(listOf("agent_repomap_context"), called)
        // The extractor's answer (here the stand-in's echo of the query) names `start`, whose file ranks first.
        assertTrue(answer!!.startsWith("### Top-10 Most Relevant Files\n1. Start.kt (Score: "), answer)
        // Main.kt, which only refers to start, ranks second.
        assertTrue("2. Main.kt" in answer, answer)
    }

    @Test
    fun repoMapToolsFindDefinitionsForAReactAgent() = runBlocking {
        val root = createTempDirectory("repomap")
        root.resolve("Main.kt").writeText("fun main() {\n    start()\n}\n")
        root.resolve("Start.kt").writeText("fun start() {}\n")
        val answer = coroutineScope {
            val map = buildRepoMapOnAllReferences(buildWorkspaceSnapshot(root), this)
            // RepoMapTools builds the definition tools from the root, the map and a read-only file
            // system.
            val tools = ToolRegistry { stage { with(RepoMapTools) { symbolDefinitions(root, map, JVMFileSystemProvider.ReadOnly) } } }
            val agent = MicroReactAgent.create("definitions", prompt("definitions") {}, tools, handler, executor)
            // "START" is in upper case, so there is no exact match and the tool falls back to
            // similar names.
            agent.execute { it.run("CALL find_function_or_class_definitions {\"name\":\"START\"}") }
        }
        assertEquals(listOf("find_function_or_class_definitions"), called)
        // The fallback names 'start' in Start.kt and quotes that file's single line as the
        // snippet.
        assertEquals("No 'START' exact match found. Similar definitions found in the following files:\n1. 'start' in Start.kt\nSnippet from file:\nfun start() {}\n", answer)
    }
}
