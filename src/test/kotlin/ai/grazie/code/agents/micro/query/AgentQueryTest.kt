package ai.grazie.code.agents.micro.query

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.micro.query.explain.AgentExplain
import ai.grazie.code.agents.micro.query.find.AgentFind
import ai.grazie.code.features.embark.EmbarkQuery
import ai.grazie.code.files.jvm.JVMFileSearchProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMTextSearchProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.indexing.LocalFiles
import ai.grazie.code.indexing.advsearch.snippets.DummySnippetProvider
import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbLanguageProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbWorkspaceProviderImpl
import ai.grazie.code.indexing.client.EmbarkSearchClient
import ai.grazie.code.indexing.index.IndexableFileProviderImpl
import ai.grazie.code.indexing.index.elements.DefaultTextIndexableChunksProviderFactory
import ai.grazie.code.indexing.index.fileIndexer.FileIndexerFactory
import ai.grazie.code.indexing.index.fileIndexer.IndexerParameters
import ai.grazie.code.indexing.index.indexingClient.IndexingClientClusteringMediator
import ai.grazie.code.indexing.index.local.client.LocalIndexClient
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.repository.RepositoryIdProvider
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.provider.createQwenIndexDescriptor
import ai.grazie.code.indexing.types.telemetry.EmptyTelemetryTracer
import ai.grazie.code.indexing.vcs.localChanges.GitCleanRevisionFileProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.grazie.GrazieCodePromptExecutor
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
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
        val project = Files.createTempDirectory("project")
        project.resolve("docs").createDirectories().resolve("billing.txt").writeText("Invoices sum the amount of every item.\n")
        project.resolve("docs/login.txt").writeText("The login form checks the password of the user.\n")
        val indexDir = Files.createTempDirectory("embark-index")
        val scope = CoroutineScope(SupervisorJob())
        val index = LocalIndexClient(indexDir, scope)
        val descriptor = createQwenIndexDescriptor(IndexScope.CODE_BLOCKS)
        val chunker = DefaultTextIndexableChunksProviderFactory().create(EmbLanguageProviderImpl(), EmbDocumentProviderImpl(), LocalFiles, false)
        FileIndexerFactory.createFileIndexer(
            descriptor,
            IndexingClientClusteringMediator(index, null),
            IndexerParameters(listOf(chunker), IndexableFileProviderImpl, LocalFiles, null, null, tracer = EmptyTelemetryTracer, languageProvider = EmbLanguageProviderImpl()),
        ) { cluster, entities ->
            index.indexChunks(descriptor, cluster.snapshot, cluster.name, entities.map { ItemToIndex(it.indexableContent, it.id.sourcePosition, it.targetIndexItemType) })
        }.indexProjectFiles(SnapshotExtended("docs-repo", "r1"), project, EmbWorkspaceProviderImpl.create(project), GitCleanRevisionFileProvider(project, LocalFiles, EmbDocumentProviderImpl()))
        System.setProperty("embark.index.dir", indexDir.toString())

        val gateway = SuspendableAPIGatewayClient("http://localhost", SuspendableHTTPClient.WithV5(auth = AuthData("token", GrazieAgent("test", "dev"))))
        val repository = object : RepositoryIdProvider { override suspend fun repositoryId() = "docs-repo" }
        val embark = EmbarkQuery(EmbarkSearchClient(gateway, repository, DummySnippetProvider(emptyList())), project, JVMFileSystemProvider.ReadOnly)
        // The agent quotes the question; the model reads the quote as the user's own lines.
        val executor: CodePromptExecutor = GrazieCodePromptExecutor(gateway).let { real ->
            object : CodePromptExecutor by real {
                override suspend fun execute(prompt: Prompt, tools: List<ToolDescriptor>): List<Message.Response> =
                    real.execute(prompt.withMessages { all -> all.map { if (it is Message.User) Message.User(it.content.replace("> ", "")) else it } }, tools)
            }
        }
        val called = mutableListOf<String>()
        val fs = JVMFileSystemProvider.ReadOnly
        val handler = EventHandler { onToolCall { _, tool, _ -> called += tool.name } }
        val textSearch = JVMTextSearchProvider.Regex(listOf(project), fs, fs, TraversalFilter.Any())
        val fileSearch = JVMFileSearchProvider(fs, JVMWorkspaceProvider(setOf(project)))
        val find = AgentFind(project, fs, textSearch, fileSearch, embark, handler, executor, scope)
        val explain = AgentExplain(project, fs, textSearch, fileSearch, embark, handler, executor, scope)
        val query = AgentQuery(project, fs, handler, executor, explain, find, scope)

        val docs = project.resolve("docs")
        val search = "CALL semantic-search {\\\"path\\\":\\\"$docs\\\",\\\"query\\\":\\\"invoices amount\\\",\\\"limit\\\":1}"
        val answer = query.execute("CALL agent-find {\"query\":\"$search\"}")
        assertEquals(listOf("agent-find", "semantic-search"), called)
        assertTrue(docs.resolve("billing.txt").toString() in answer && "login.txt" !in answer, answer)
        System.clearProperty("embark.index.dir")
        scope.cancel()
    }
}
