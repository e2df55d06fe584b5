/*
 * Checks that a query agent hands a question to a find agent, which then answers it with its
 * semantic-search tool. It builds the whole agent stack over an indexed project and records every
 * tool call through one shared event handler. The input is a CALL line for agent-find whose query
 * is itself a CALL line for semantic-search, so the nested quoting decides what each agent
 * receives. The executor is wrapped so that quoted user text reaches the model unquoted, and the
 * index and the coroutine scope are closed at the end.
 */
package ai.grazie.code.agents.micro.query

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.micro.query.explain.AgentExplain
import ai.grazie.code.agents.micro.query.find.AgentFind
import ai.grazie.code.features.embark.EmbarkQuery
import ai.grazie.code.files.jvm.JVMFileSearchProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMTextSearchProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.indexing.client.indexDocs
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.grazie.GrazieCodePromptExecutor
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class AgentQueryTest {
    @Test
    fun `the query agent asks the find agent, which finds a file through its semantic-search tool`() = runBlocking {
        val indexed = indexDocs()
        val project = indexed.project
        val gateway = indexed.gateway
        // SupervisorJob stops one failing agent coroutine from cancelling the others. The scope is
        // not a child of runBlocking, so it has to be cancelled by hand at the end.
        val scope = CoroutineScope(SupervisorJob())
        val embark = EmbarkQuery(indexed.search, project, JVMFileSystemProvider.ReadOnly)
        // The agent quotes the question; the model reads the quote as the user's own lines.
        val executor: CodePromptExecutor = GrazieCodePromptExecutor(gateway).let { real ->
            object : CodePromptExecutor by real {
                // Delegation forwards every other member to the real executor. Only this overload
                // rewrites user messages, and it removes every "> " anywhere in the content, not
                // just at line starts.
                override suspend fun execute(prompt: Prompt, tools: List<ToolDescriptor>): List<Message.Response> =
                    real.execute(prompt.withMessages { all -> all.map { if (it is Message.User) Message.User(it.content.replace("> ", "")) else it } }, tools)
            }
        }
        // The handler's onToolCall fills this list in call order, so the assertion below checks
        // both which tools ran and in what order.
        val called = mutableListOf<String>()
        val fs = JVMFileSystemProvider.ReadOnly
        val handler = EventHandler { onToolCall { _, tool, _ -> called += tool.name } }
        val textSearch = JVMTextSearchProvider.Regex(listOf(project), fs, fs, TraversalFilter.Any())
        val fileSearch = JVMFileSearchProvider(fs, JVMWorkspaceProvider(setOf(project)))
        val find = AgentFind(project, fs, textSearch, fileSearch, embark, handler, executor, scope)
        val explain = AgentExplain(project, fs, textSearch, fileSearch, embark, handler, executor, scope)
        val query = AgentQuery(project, fs, handler, executor, explain, find, scope)

        val docs = project.resolve("docs")
        // The inner quotes are escaped twice, once for Kotlin and once for the outer JSON, so they
        // decode to a plain JSON object for semantic-search. A limit of 1 asks for a single hit,
        // which is why login.txt must be missing from the answer.
        val search = "CALL semantic-search {\\\"path\\\":\\\"$docs\\\",\\\"query\\\":\\\"invoices amount\\\",\\\"limit\\\":1}"
        val answer = query.execute("CALL agent-find {\"query\":\"$search\"}")
        assertEquals(listOf("agent-find", "semantic-search"), called)
        // The answer must name billing.txt and leave out login.txt, and it is passed as the
        // failure message so a mismatch shows what came back.
        assertTrue(docs.resolve("billing.txt").toString() in answer && "login.txt" !in answer, answer)
        indexed.close()
        scope.cancel()
    }
}
