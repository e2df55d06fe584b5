/*
 * Drives the local index client directly. A Kotlin git project is indexed through
 * EmbarkIndexingClient with a wrapper that counts indexChunks calls, then searched with and
 * without a path filter. It is then indexed again at an empty commit, to show that no chunk is
 * sent twice and that the cluster ids carry over. Two narrower tests check that finalizing
 * clusters is kept per snapshot and that CompressedPathStorage returns paths across directories
 * unchanged.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbFileSystemProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbGitProvidersImpl
import ai.grazie.code.indexing.ce.impl.EmbLanguageProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbWorkspaceProviderImpl
import ai.grazie.code.indexing.chunk.EmbarkIndexingClientConfig
import ai.grazie.code.indexing.client.EmbarkIndexingClient
import ai.grazie.code.indexing.client.gitIn
import ai.grazie.code.indexing.index.cluster.CompressedPathStorage
import ai.grazie.code.indexing.index.local.client.LocalIndexClient
import ai.grazie.code.indexing.lang.kotlin.impl.KotlinIndexableChunksProviderFactory
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.cluster.ClusterProcessedInfo
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.IndexingProgressListener
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotDeltaInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.vcs.log.EmbCustomGitLogProviders
import ai.grazie.code.indexing.vcs.repository.JvmRepositoryIdProvider
import ai.grazie.model.cloud.paging.IterablePage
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

class LocalIndexTest {
    @Test
    fun `a project indexed locally is found by a query, and indexing an unchanged commit reuses every cluster`() = runBlocking {
        val project = Files.createTempDirectory("project")
        // Two Kotlin files in separate directories, so the auth filter below has one file to keep
        // and one to drop.
        project.resolve("src/billing").createDirectories().resolve("Invoice.kt")
            .writeText("class Invoice {\n    fun totalAmount(items: List<Int>): Int = items.sum()\n}\n")
        project.resolve("src/auth").createDirectories().resolve("Login.kt")
            .writeText("class Login {\n    fun checkPassword(user: String, password: String): Boolean = user.isNotEmpty()\n}\n")
        gitIn(project, "init", "-q")
        gitIn(project, "add", ".")
        gitIn(project, "commit", "-q", "-m", "r1")
        // Scope for the local index client's background work; SupervisorJob keeps one failed child
        // from cancelling the rest, and the scope is cancelled at the end of the test.
        val serverScope = CoroutineScope(SupervisorJob())
        val client = LocalIndexClient(Files.createTempDirectory("index"), serverScope)
        var indexedBatches = 0
        // Delegates every call to client except indexChunks, which also counts each call once it
        // returns.
        val counting = object : IndexingClient by client {
            override suspend fun indexChunks(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusterName: String, items: List<ItemToIndex>) =
                client.indexChunks(indexDescriptor, snapshot, clusterName, items).also { indexedBatches++ }
        }
        val config = EmbarkIndexingClientConfig(EmbFileSystemProviderImpl(), EmbDocumentProviderImpl(), EmbLanguageProviderImpl(), listOf(KotlinIndexableChunksProviderFactory()))
        // Indexing calls reach the counting wrapper, which is passed first; the plain client is
        // passed second.
        val indexing = EmbarkIndexingClient(counting, client, config)
        val git = EmbCustomGitLogProviders(EmbGitProvidersImpl())
        val errors = mutableListOf<Throwable>()
        val listener = object : IndexingProgressListener {
            override fun onProgressUpdate(newProgress: Int) = Unit
            override fun onIndexingFinished(totalClusters: Int, processedClusters: Int) = Unit
            override fun onError(e: Throwable) { errors += e }
        }
        suspend fun index() = indexing.indexProject(project, null, EmbWorkspaceProviderImpl.create(project), git, indexProgressListener = listener)
        val repo = JvmRepositoryIdProvider(project, git).repositoryId()
        suspend fun search(query: String, filter: String?) =
            client.search(ProductionIndices.CodeBlocks, query, repo, 5, 0.0, filter, false, SearchPipelineConfig.searchOnly, 0, null, null, null)
        val descriptor = EmbarkIndexingClient.getDefaultIndexDescriptor(ProductionIndices.CodeBlocks)
        // Ids of the clusters stored for a revision, read from the first page of up to 100.
        suspend fun clusterIds(revision: String) = client.getClusters(descriptor, Snapshot(repo, revision), IterablePage.start(100)).values.map { it.id }.toSet()

        index()
        val r1 = git.headCommit(project)!!.hash
        // The first commit sends two batches of chunks.
        assertEquals(2, indexedBatches)
        val found = search("invoice total amount", null)
        assertEquals(r1, found.revision)
        assertEquals("src/billing/Invoice.kt", found.results!!.first().sourcePosition.relativePath)
        val filtered = search("invoice total amount", "src/auth")
        // The filter keeps only src/auth paths even though the query matches the billing file
        // best, and the filtered search still returns something.
        assertTrue(filtered.results!!.all { it.sourcePosition.relativePath.startsWith("src/auth") } && filtered.results!!.isNotEmpty())

        // An empty commit: a new revision with the same tree.
        gitIn(project, "commit", "-q", "--allow-empty", "-m", "r2")
        index()
        val r2 = git.headCommit(project)!!.hash
        assertEquals(emptyList(), errors)
        // No new batch is sent: every cluster of the unchanged tree is reused rather than indexed
        // again.
        assertEquals(2, indexedBatches)
        assertEquals(clusterIds(r1), clusterIds(r2))
        // Search now answers from the newest revision.
        assertEquals(r2, search("password", null).revision)
        serverScope.cancel()
    }

    @Test
    fun `finalizing a cluster leaves the cluster of the same id in another snapshot unfinished`() = runBlocking {
        val serverScope = CoroutineScope(SupervisorJob())
        val client = LocalIndexClient(Files.createTempDirectory("index"), serverScope)
        val descriptor = EmbarkIndexingClient.getDefaultIndexDescriptor(ProductionIndices.CodeBlocks)
        val r1 = Snapshot("repo", "r1")
        val r2 = Snapshot("repo", "r2")
        // Every cluster has the id src; the given hash fills the other three string fields.
        fun cluster(hash: String, processedInfo: ClusterProcessedInfo? = null) = FileClusterDTO("src", hash, hash, hash, 1, processedInfo)
        for (snapshot in listOf(r1, r2)) {
            // Both snapshots are stored first, each with size and delta counts of one.
            client.storeSnapshot(descriptor, SnapshotExtended(snapshot.repo, snapshot.rev), 1, SnapshotSizeInfo(1, 1), SnapshotDeltaInfo(1))
        }
        client.storeClusters(descriptor, r1, setOf(cluster("h1")))
        client.storeClusters(descriptor, r2, setOf(cluster("h2")))
        // Only r2's cluster is finalized, with zero processed counts.
        client.finalizeClusters(descriptor, r2, setOf(cluster("h2", ClusterProcessedInfo(0, 0, 0, 0, emptyMap()))))
        // r1's cluster was never indexed, so it is still asked for.
        assertEquals(setOf("src"), client.storeClusters(descriptor, r1, setOf(cluster("h1"))).clusterIdsForIndexing)
        serverScope.cancel()
    }

    @Test
    fun `cluster paths from other directories than the first path's read back unchanged`() {
        val paths = listOf("src/main/kotlin/A.kt", "docs/readme.md", "src/main/B.kt", "")
        // The list mixes directories, with a path under src/main coming after one under docs, and
        // it ends with an empty path; the storage must give all four back in the same order.
        assertEquals(paths, CompressedPathStorage(paths).paths)
    }
}
