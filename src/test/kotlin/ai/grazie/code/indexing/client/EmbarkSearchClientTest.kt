package ai.grazie.code.indexing.client

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.features.embark.EmbarkQuery
import ai.grazie.code.features.embark.tool.EmbarkTools
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.indexing.LocalFiles
import ai.grazie.code.indexing.advsearch.snippets.DummySnippetProvider
import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbLanguageProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbWorkspaceProviderImpl
import ai.grazie.code.indexing.index.IndexableFileProviderImpl
import ai.grazie.code.indexing.index.elements.DefaultTextIndexableChunksProviderFactory
import ai.grazie.code.indexing.index.fileIndexer.FileIndexerFactory
import ai.grazie.code.indexing.index.fileIndexer.IndexerParameters
import ai.grazie.code.indexing.index.indexingClient.IndexingClientClusteringMediator
import ai.grazie.code.indexing.index.local.client.LocalIndexClient
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.repository.RepositoryIdProvider
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.provider.createQwenIndexDescriptor
import ai.grazie.code.indexing.types.telemetry.EmptyTelemetryTracer
import ai.grazie.code.indexing.vcs.localChanges.GitCleanRevisionFileProvider
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.auth.GrazieAgent
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class EmbarkSearchClientTest {
    @Test
    fun `texts indexed on this machine are found through the gateway's EmbArk search and the agent's semantic-search tool`() = runBlocking {
        val docs = indexDocs()
        val project = docs.project
        val search = docs.search
        suspend fun best(query: String) = search.search(ProductionIndices.CodeBlocks, query, 2, null).results.first().result.sourcePosition.relativePath

        assertEquals("docs/login.txt", best("user password login"))
        assertEquals("docs/billing.txt", best("invoices amount"))
        // The agent's semantic-search tool goes through the same search.
        val tool = EmbarkTools.SearchEmbarkTool(EmbarkQuery(search, project, JVMFileSystemProvider.ReadOnly), JVMFileSystemProvider.ReadOnly)
        val entries = tool.execute(EmbarkTools.SearchEmbarkTool.Args(project.resolve("docs").toString(), "invoices amount", 1)).entries
        assertEquals(project.resolve("docs/billing.txt").toString(), entries.single().path)
        docs.close()
    }
}

/** A project of two text files under `docs/`, indexed on this machine and searched through the gateway's EmbArk search. */
internal class IndexedDocs(val project: Path, val gateway: SuspendableAPIGatewayClient, val search: EmbarkSearchClient, private val serverScope: CoroutineScope) {
    fun close() {
        System.clearProperty("embark.index.dir")
        serverScope.cancel()
    }
}

internal suspend fun indexDocs(): IndexedDocs {
    val project = Files.createTempDirectory("project")
    project.resolve("docs").createDirectories().resolve("billing.txt").writeText("Invoices sum the amount of every item.\n")
    project.resolve("docs/login.txt").writeText("The login form checks the password of the user.\n")
    val indexDir = Files.createTempDirectory("embark-index")
    val serverScope = CoroutineScope(SupervisorJob())
    val index = LocalIndexClient(indexDir, serverScope)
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
    return IndexedDocs(project, gateway, EmbarkSearchClient(gateway, repository, DummySnippetProvider(emptyList())), serverScope)
}
