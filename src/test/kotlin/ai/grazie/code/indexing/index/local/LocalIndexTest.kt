package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbLanguageProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbWorkspaceProviderImpl
import ai.grazie.code.indexing.LocalFiles
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.index.IndexableFileProviderImpl
import ai.grazie.code.indexing.index.fileIndexer.FileIndexerFactory
import ai.grazie.code.indexing.index.fileIndexer.IndexerParameters
import ai.grazie.code.indexing.index.indexingClient.IndexingClientClusteringMediator
import ai.grazie.code.indexing.index.local.client.LocalIndexClient
import ai.grazie.code.indexing.lang.kotlin.KotlinCodeDeclarationExtractor
import ai.grazie.code.indexing.lang.kotlin.impl.KotlinElementTypeAdapter
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter
import ai.grazie.code.indexing.provider.createQwenIndexDescriptor
import ai.grazie.code.indexing.types.telemetry.EmptyTelemetryTracer
import ai.grazie.code.indexing.vcs.localChanges.GitCleanRevisionFileProvider
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.model.cloud.paging.IterablePage
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class LocalIndexTest {
    private val files = LocalFiles

    @Test
    fun `a project indexed locally is found by a query, and re-indexing it unchanged reuses every cluster`() = runBlocking {
        val project = Files.createTempDirectory("project")
        project.resolve("src/billing").createDirectories().resolve("Invoice.kt")
            .writeText("class Invoice {\n    fun totalAmount(items: List<Int>): Int = items.sum()\n}\n")
        project.resolve("src/auth").createDirectories().resolve("Login.kt")
            .writeText("class Login {\n    fun checkPassword(user: String, password: String): Boolean = user.isNotEmpty()\n}\n")
        val serverScope = kotlinx.coroutines.CoroutineScope(SupervisorJob())
        val client = LocalIndexClient(Files.createTempDirectory("index"), serverScope)
        val descriptor = createQwenIndexDescriptor(IndexScope.CODE_BLOCKS)
        val chunker = DefaultIndexableChunksProvider(
            EmbDocumentProviderImpl(),
            CodeDeclarationExtractorParserWrapper(KotlinCodeDeclarationExtractor(EmbLanguageProviderImpl(), KotlinElementTypeAdapter)) {
                EmbParserAdapter(KotlinPsiParser().asParser())
            },
        )
        var indexedBatches = 0
        val indexer = FileIndexerFactory.createFileIndexer(
            descriptor,
            IndexingClientClusteringMediator(client, null),
            IndexerParameters(listOf(chunker), IndexableFileProviderImpl, files, null, null, tracer = EmptyTelemetryTracer, languageProvider = EmbLanguageProviderImpl()),
        ) { cluster, entities ->
            indexedBatches++
            client.indexChunks(descriptor, cluster.snapshot, cluster.name, entities.map { ItemToIndex(it.indexableContent, it.id.sourcePosition, it.targetIndexItemType) })
        }
        val workspace = EmbWorkspaceProviderImpl.create(project)
        val filesProvider = GitCleanRevisionFileProvider(project, files, EmbDocumentProviderImpl())

        indexer.indexProjectFiles(SnapshotExtended("demo", "r1"), project, workspace, filesProvider)
        assertEquals(2, indexedBatches)

        val found = client.search(ProductionIndices.CodeBlocks, "invoice total amount", "demo", 5, 0.0, null, false, SearchPipelineConfig.searchOnly, 0, null, null, null)
        assertEquals("r1", found.revision)
        assertEquals("src/billing/Invoice.kt", found.results!!.first().sourcePosition.relativePath)
        val filtered = client.search(ProductionIndices.CodeBlocks, "invoice total amount", "demo", 5, 0.0, "src/auth", false, SearchPipelineConfig.searchOnly, 0, null, null, null)
        assertTrue(filtered.results!!.all { it.sourcePosition.relativePath.startsWith("src/auth") } && filtered.results!!.isNotEmpty())

        val oldClusters = client.getClusters(descriptor, Snapshot("demo", "r1"), IterablePage.start(100)).values.associateBy { it.id }
        indexer.updateProjectIndex(Snapshot("demo", "r1"), SnapshotExtended("demo", "r2"), project, workspace, filesProvider, null, oldClusters)
        assertEquals(2, indexedBatches)
        assertEquals(oldClusters.keys, client.getClusters(descriptor, Snapshot("demo", "r2"), IterablePage.start(100)).values.map { it.id }.toSet())
        assertEquals("r2", client.search(ProductionIndices.CodeBlocks, "password", "demo", 1, 0.0, null, false, SearchPipelineConfig.searchOnly, 0, null, null, null).revision)
        serverScope.cancel()
    }
}
