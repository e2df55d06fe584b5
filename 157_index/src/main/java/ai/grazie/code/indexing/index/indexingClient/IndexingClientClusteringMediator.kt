/*
 * Connects the clustering pipeline to the remote indexing service by forwarding each lifecycle
 * callback to the matching IndexingClient call. Every callback except onClusteringStarted runs its
 * call through ErrorHandlingUtils.executeWithServerErrorHandling, together with the optional
 * progress listener and a label naming the operation. Before calling the client, FileCluster
 * values are converted either to FileClusterDTO objects or to bare names. Where the server's
 * answer matters, such as the snapshot-store flag or the cluster IDs to index or reuse, it is
 * passed straight back to the caller.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.index.utils.ErrorHandlingUtils
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.IndexingProgressListener
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotDeltaInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster

/**
 * The listener may be null; it is only handed to the error-handling wrapper, never used directly
 * here.
 */
class IndexingClientClusteringMediator(private val apiClient: IndexingClient,
                                       private val indexingEventListener: IndexingProgressListener?) :
    ClusteringMediator {
    override suspend fun onClusteringStarted(descriptor: IndexDescriptor, snapshot: Snapshot) {
        // NOOP
    }

    override suspend fun onClusteringFinished(
        descriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo,
        snapshotDelta: SnapshotDeltaInfo
    ): Boolean {
        // The Boolean result is whatever storeSnapshot returns, passed through the wrapper
        // unchanged.
        return ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "storeSnapshot") {
            return@executeWithServerErrorHandling apiClient.storeSnapshot(descriptor, snapshot, clusters, snapshotSizeInfo, snapshotDelta)
        }
    }

    override suspend fun beforeClustersIndexed(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileCluster>
    ): Set<String> {
        return ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "storeClusters") {
            // Each cluster becomes a DTO built with a null argument, and collecting into a HashSet
            // merges any DTOs that compare equal.
            val clusterDTOs = clusters.mapTo(HashSet()) { cluster ->
                with(FileCluster) { cluster.asFileClusterDTO(null) }
            }
            // Only clusterIdsForIndexing is kept from the storeClusters response; the rest of the
            // response is dropped.
            return@executeWithServerErrorHandling apiClient.storeClusters(descriptor, snapshot, clusterDTOs).clusterIdsForIndexing
        }
    }

    override suspend fun afterClustersIndexed(descriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileClusterDTO>) {
        return ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "finalizeClusters") {
            apiClient.finalizeClusters(descriptor, snapshot, clusters)
        }
    }

    override suspend fun onIndexingFinished(descriptor: IndexDescriptor, snapshot: Snapshot) {
        // The snapshot is finalized first and then awaited, each in its own wrapped call, so any
        // error reported carries the label of the step that failed.
        ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "finalizeSnapshot") {
            apiClient.finalizeSnapshot(descriptor, snapshot)
        }
        ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "awaitSnapshotCompleteness") {
            apiClient.awaitSnapshotCompleteness(descriptor, snapshot)
        }
    }

    override suspend fun reuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>
    ): Set<String> {
        return ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "reuseClusters") {
            // Unlike tryReuseClusters, this sends only cluster names rather than full DTOs.
            apiClient.reuseClusters(descriptor, newSnapshot, oldRevision, clusters.mapTo(HashSet()) { it.name })
        }
    }

    override suspend fun tryReuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>
    ): Set<String> {
        return ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "tryReuseClusters") {
            val clusterDTOs = clusters.mapTo(HashSet()) { cluster ->
                with(FileCluster) { cluster.asFileClusterDTO(null) }
            }
            return@executeWithServerErrorHandling apiClient.tryReuseClusters(descriptor, newSnapshot, oldRevision, clusterDTOs)
        }
    }
}
