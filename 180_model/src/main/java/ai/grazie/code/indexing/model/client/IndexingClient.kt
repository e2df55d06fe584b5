package ai.grazie.code.indexing.model.client

import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.profile.RepositoryProfileInputs
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotDeltaInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import kotlinx.serialization.Serializable

/** The clusters of a stored set that still need their chunks indexed. */
@Serializable
data class StoreClustersResponse(val clusterIdsForIndexing: Set<String>)

/**
 * Stores snapshots, their clusters and chunks in an index. A snapshot is stored, then its clusters;
 * the chunks of each cluster that needs indexing follow, then the clusters and the snapshot are finalized.
 */
interface IndexingClient {
    /** False when the snapshot is already stored completely. */
    suspend fun storeSnapshot(
        indexDescriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo,
        snapshotDelta: SnapshotDeltaInfo,
    ): Boolean

    suspend fun storeClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileClusterDTO>): StoreClustersResponse

    suspend fun finalizeClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileClusterDTO>)

    suspend fun finalizeSnapshot(indexDescriptor: IndexDescriptor, snapshot: Snapshot)

    suspend fun awaitSnapshotCompleteness(indexDescriptor: IndexDescriptor, snapshot: Snapshot)

    /** Links the named clusters of [oldRevision] to [newSnapshot]; returns the names that could not be reused. */
    suspend fun reuseClusters(indexDescriptor: IndexDescriptor, newSnapshot: Snapshot, oldRevision: String, clusterNames: Set<String>): Set<String>

    /** Reuses the clusters of [oldRevision] whose contents match; returns the ids that could not be reused. */
    suspend fun tryReuseClusters(indexDescriptor: IndexDescriptor, newSnapshot: Snapshot, oldRevision: String, clusters: Set<FileClusterDTO>): Set<String>

    /** Indexes the items of a cluster; returns the time spent on vectors (ms) and a sample of the indexed texts. */
    suspend fun indexChunks(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusterName: String, items: List<ItemToIndex>): Pair<Long, List<String>>

    suspend fun getClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, page: IterablePage<FileClusterDTO>): IterableWithNext<FileClusterDTO>

    suspend fun removeSnapshot(indexDescriptor: IndexDescriptor, snapshot: Snapshot)

    /** Whether the stored profile of the snapshot's repository was made from inputs with [inputsHash]. */
    suspend fun isRepositoryProfileUpToDate(indexDescriptor: IndexDescriptor, snapshot: Snapshot, inputsHash: String): Boolean

    /** Makes the profile of the snapshot's repository from [inputs]; returns whether one was made. */
    suspend fun indexRepositoryProfile(indexDescriptor: IndexDescriptor, snapshot: Snapshot, inputs: RepositoryProfileInputs, inputsHash: String): Boolean
}

/** Tells which indices and snapshots exist. */
interface SearchClient {
    suspend fun getIndexDescriptors(indexAlias: IndexAlias, version: String): List<IndexDescriptor>

    suspend fun getCompletedSnapshots(indexDescriptor: IndexDescriptor, repository: String): List<SnapshotMetadata>
}
