/*
 * Implements the indexing and search client contracts on storage kept per repository and index,
 * with a native embeddings server beside it. Most methods first get a scope from the registry by
 * index descriptor and repository. Writes go to that scope's storage, and vector work goes to the
 * server manager together with the scope's storageInfo. The server session that storeSnapshot
 * opens is closed by finalizeSnapshot. Read-only lookups pass create = false, so a query never
 * makes a scope for a repository that has none.
 */
package ai.grazie.code.indexing.index.local.client

import ai.grazie.code.indexing.index.local.artifacts.LocalArtifactsManager
import ai.grazie.code.indexing.index.local.storage.LocalIndexScope
import ai.grazie.code.indexing.index.local.storage.LocalIndexScopeRegistry
import ai.grazie.code.indexing.index.local.storage.StoredLocalChunk
import ai.grazie.code.indexing.index.local.storage.storageInfo
import ai.grazie.code.indexing.index.local.storage.usearchDistanceToSimilarity
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.client.StableSearchClient
import ai.grazie.code.indexing.model.client.StoreClustersResponse
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.exceptions.IndexingServerException
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.profile.RepositoryProfileInputs
import ai.grazie.code.indexing.model.search.IndexNotFoundException
import ai.grazie.code.indexing.model.search.IndexedRepository
import ai.grazie.code.indexing.model.search.SearchContext
import ai.grazie.code.indexing.model.search.SearchFilter
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchResponse
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotDeltaInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.model.toIndexScope
import ai.grazie.code.indexing.provider.createQwenIndexDescriptor
import ai.grazie.code.indexing.types.utils.HashUtils
import ai.grazie.indexing.storage.model.SnapshotStatus
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.embark.local.server.stubs.Embeddings

/**
 * The index kept on this machine, for indexing and searching without the index server: snapshots,
 * clusters and chunks in a database per repository and index, their texts and vectors in the local
 * embeddings server. Files are under [resourceRoot]; the embeddings server lives as long as [serverScope].
 */
class LocalIndexClient(resourceRoot: Path, serverScope: CoroutineScope) : IndexingClient, SearchClient, StableSearchClient {
    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    private val registry = LocalIndexScopeRegistry(LocalArtifactsManager(resourceRoot).indicesRoot)
    /**
     * One server manager is used for every scope; each request names its storage through
     * storageInfo.
     */
    private val server = NativeServerManager(resourceRoot, serverScope)

    /**
     * Unlike getCompletedSnapshots and search, this passes no create flag, and the !! turns a null
     * scope into a NullPointerException.
     */
    private fun scope(descriptor: IndexDescriptor, repository: String): LocalIndexScope = registry.scope(descriptor, repository)!!

    override suspend fun storeSnapshot(
        indexDescriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo,
        snapshotDelta: SnapshotDeltaInfo,
    ): Boolean {
        val scope = scope(indexDescriptor, snapshot.repo)
        val stored = scope.storage.storeSnapshot(snapshot, LOCAL_USER, clusters, snapshotSizeInfo.filesCount, snapshotSizeInfo.filesSizeKB)
        // The server session opens only after storage accepted the snapshot; a false result leaves
        // the server untouched and is passed back to the caller.
        if (stored) server.startIndexingSession(Embeddings.start_request.newBuilder().setStorage(scope.storageInfo()).build())
        return stored
    }

    override suspend fun storeClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileClusterDTO>) =
        StoreClustersResponse(scope(indexDescriptor, snapshot.repo).storage.storeClusters(snapshot, clusters, LOCAL_USER))

    /**
     * Stores the items of a cluster. Each distinct text gets one vector id; texts the embeddings server
     * does not hold yet are sent to it to be embedded.
     */
    override suspend fun indexChunks(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusterName: String,
        items: List<ItemToIndex>,
    ): Pair<Long, List<String>> {
        val scope = scope(indexDescriptor, snapshot.repo)
        val start = System.currentTimeMillis()
        // Hashes are keyed by item, so items with equal content get one hash and, below, one
        // vector id.
        val hashes = items.associateWith { HashUtils.stringHash(it.content) }
        val vectorIds = scope.storage.allocateVectorIds(hashes.values.toSet())
        val info = scope.storageInfo()
        val ids = vectorIds.values.map { it.asLong() }
        // The server reports which of these ids it holds no embedding for in this storage; only
        // those texts are sent.
        val absent = server.filterAbsentIds(Embeddings.absent_ids_request.newBuilder().setStorage(info).addAllIds(ids).build()).absentIdsList.toSet()
        // Example: contents a, b, a give two hashes and, say, ids 7 and 8; if only 8 is absent,
        // one entity (8, b) is sent, and distinctBy keeps the first item per hash so no text goes
        // twice.
        val texts = items.distinctBy { hashes.getValue(it) }
            .map { vectorIds.getValue(hashes.getValue(it)).asLong() to it.content }
            .filter { (id, _) -> id in absent }
            .map { (id, text) -> Embeddings.text_entity.newBuilder().setId(id).setText(text).build() }
        if (texts.isNotEmpty()) {
            server.ensureTextsPresent(Embeddings.texts_present_request.newBuilder().setStorage(info).addAllEntities(texts).build())
        }
        // The time covers hashing, id allocation and the server calls, but not the chunk write
        // below.
        val fetchedIn = System.currentTimeMillis() - start
        // Every item becomes its own chunk even when it shares a vector; in the example, three
        // chunks are written and two of them point at id 7.
        scope.storage.storeChunks(snapshot, clusterName, items.map {
            StoredLocalChunk(it.sourcePosition, it.targetIndexItemType, vectorIds.getValue(hashes.getValue(it)))
        })
        return fetchedIn to items.take(SAMPLE_SIZE).map { it.content }
    }

    override suspend fun finalizeClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileClusterDTO>) {
        scope(indexDescriptor, snapshot.repo).storage.finalizeClusters(snapshot, clusters)
    }

    override suspend fun finalizeSnapshot(indexDescriptor: IndexDescriptor, snapshot: Snapshot) {
        val scope = scope(indexDescriptor, snapshot.repo)
        scope.storage.finalizeSnapshot(snapshot)
        // Storage is finalized first, so the server session is finished only after that call
        // returned without throwing.
        server.finishIndexingSession(Embeddings.finish_request.newBuilder().setStorage(scope.storageInfo()).build())
    }

    /** Finalizing completes a local snapshot at once, so there is nothing to wait for. */
    override suspend fun awaitSnapshotCompleteness(indexDescriptor: IndexDescriptor, snapshot: Snapshot) {
        // Any status other than COMPLETED throws IndexingServerException instead of waiting.
        val status = scope(indexDescriptor, snapshot.repo).storage.getSnapshotStatus(snapshot, includeDeleted = false)
        if (status != SnapshotStatus.COMPLETED) throw IndexingServerException("Snapshot $snapshot is not completed: $status")
    }

    /**
     * Both reuse calls hand storage the old revision; this one passes cluster names, the next one
     * the cluster objects themselves.
     */
    override suspend fun reuseClusters(indexDescriptor: IndexDescriptor, newSnapshot: Snapshot, oldRevision: String, clusterNames: Set<String>) =
        scope(indexDescriptor, newSnapshot.repo).storage.reuseClustersById(newSnapshot, oldRevision, clusterNames)

    override suspend fun tryReuseClusters(indexDescriptor: IndexDescriptor, newSnapshot: Snapshot, oldRevision: String, clusters: Set<FileClusterDTO>) =
        scope(indexDescriptor, newSnapshot.repo).storage.tryReuseClustersByContent(newSnapshot, oldRevision, clusters)

    override suspend fun getClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, page: IterablePage<FileClusterDTO>): IterableWithNext<FileClusterDTO> {
        val clusters = scope(indexDescriptor, snapshot.repo).storage.getClusters(snapshot, page.after, page.limit)
        // A full page counts as having more after it: with limit 100, 100 clusters give hasNext =
        // true and 99 give false.
        return IterableWithNext(clusters, hasNext = clusters.size == page.limit)
    }

    override suspend fun removeSnapshot(indexDescriptor: IndexDescriptor, snapshot: Snapshot) {
        // The snapshot is only marked deleted in storage; nothing here asks the embeddings server
        // to drop vectors.
        scope(indexDescriptor, snapshot.repo).storage.markSnapshotAsDeleted(snapshot)
    }

    /** Repository profiles are made by the index server; the local index keeps none, so none is up to date. */
    override suspend fun isRepositoryProfileUpToDate(indexDescriptor: IndexDescriptor, snapshot: Snapshot, inputsHash: String) = false

    /** The local index makes no repository profile. */
    override suspend fun indexRepositoryProfile(indexDescriptor: IndexDescriptor, snapshot: Snapshot, inputs: RepositoryProfileInputs, inputsHash: String) = false

    /** The descriptors of the indices of [indexAlias] that this machine holds, at [version]. */
    override suspend fun getIndexDescriptors(indexAlias: IndexAlias, version: String): List<IndexDescriptor> {
        // The descriptor from createQwenIndexDescriptor is added to those the registry holds, so
        // it can be listed before anything is stored locally, if its version matches.
        val scope = toIndexScope(indexAlias)
        return (registry.descriptors + createQwenIndexDescriptor(scope)).filter { it.scope == scope && it.version == version }
    }

    /**
     * With create = false, an unknown repository yields an empty list and no new scope.
     */
    override suspend fun getCompletedSnapshots(indexDescriptor: IndexDescriptor, repository: String): List<SnapshotMetadata> =
        registry.scope(indexDescriptor, repository, create = false)?.storage?.listCompletedSnapshots().orEmpty()

    /**
     * Searches the newest completed snapshot of [repository] in one step: the nearest vectors to the query
     * and the chunks stored with them, best first. [filter] keeps the paths that start with it.
     */
    override suspend fun search(
        index: IndexAlias,
        query: String,
        repository: String,
        top: Int,
        minScore: Double,
        filter: String?,
        logAllowed: Boolean,
        pipelineConfig: SearchPipelineConfig,
        step: Int,
        candidates: List<SearchResultWithContent>?,
        extraFilters: SearchFilter?,
        context: SearchContext?,
    ): SearchResponse {
        val indexScope = toIndexScope(index)
        // The last matching registry descriptor wins; with none, the createQwenIndexDescriptor
        // default for the scope is tried.
        val descriptor = registry.descriptors.lastOrNull { it.scope == indexScope } ?: createQwenIndexDescriptor(indexScope)
        val scope = registry.scope(descriptor, repository, create = false)
            ?: throw IndexNotFoundException("No local index $index for repository $repository")
        // Only completed snapshots count, so an index that is still being written is never
        // searched.
        val snapshot = scope.storage.listCompletedSnapshots().maxByOrNull { it.createdAt }?.snapshot
            ?: throw IndexNotFoundException("No completed snapshot of repository $repository in the local index $index")
        val start = System.currentTimeMillis()
        // Several chunks may share a vector, and the path filter drops some, so more vectors are asked for.
        val found = server.searchByText(
            Embeddings.search_by_text_request.newBuilder().setStorage(scope.storageInfo()).setText(query).setTopK(top * CANDIDATE_FACTOR).build()
        ).entriesList
        val chunks = scope.storage.findChunksByVectorIds(snapshot, found.map { ai.grazie.indexing.storage.model.VectorId(it.id) }, filter)
        // Results keep the server's entry order, and each chunk takes its entry's score; minScore
        // and top apply after flattening. Example: top = 5 asks for 20 vectors, and if these
        // expand to 30 chunks of which 12 reach minScore, the first 5 of those 12 are returned.
        val results = found.flatMap { entry ->
            val score = descriptor.usearchDistanceToSimilarity(entry.distance)
            chunks[ai.grazie.indexing.storage.model.VectorId(entry.id)].orEmpty().map { SearchResultWithType(it.pos, score, it.type) }
        }.filter { it.score >= minScore }.take(top)
        // No content is loaded, so each result carries null; the timing covers the server search
        // and the chunk lookup.
        return SearchResponse(
            results = results.map { SearchResultWithContent(it, null) },
            isFinished = true,
            indexDescriptor = descriptor.name,
            revision = snapshot.rev,
            timings = mapOf("local_search" to System.currentTimeMillis() - start),
        )
    }

    /**
     * Listing repositories is not offered locally, and every call returns null.
     */
    override suspend fun getRepositories(index: IndexAlias, repos: IterablePage<String>, query: String?): IterableWithNext<IndexedRepository>? = null

    companion object {
        private const val LOCAL_USER = "local"
        private const val SAMPLE_SIZE = 3
        private const val CANDIDATE_FACTOR = 4
    }
}
