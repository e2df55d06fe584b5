/*
 * Wraps a ClusteringMediator so that lifecycle events also move a shared IndexingProgressReporter
 * between stages. Every call is forwarded to inner with the same arguments, and its result is
 * returned unchanged. Only the start of clustering, the end of clustering and the end of indexing
 * add a stage change, and each stage is set before delegating. As a result, the listener sees the
 * new stage's starting percent even if inner then throws.
 */
package ai.grazie.code.indexing.index.progess

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotDeltaInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster

/**
 * The reporter is shared, so its stage and counters follow this wrapper's calls as well as any
 * direct use elsewhere.
 */
class IndexingProgressClusteringMediatorWrapper(
    private val inner: ClusteringMediator,
    private val indexingProgressReporter: IndexingProgressReporter,
) : ClusteringMediator {
    override suspend fun onClusteringStarted(descriptor: IndexDescriptor, snapshot: Snapshot) {
        indexingProgressReporter.setIndexingStage(IndexingStage.CLUSTERING)
        inner.onClusteringStarted(descriptor, snapshot)
    }

    override suspend fun onClusteringFinished(
        descriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo,
        snapshotDelta: SnapshotDeltaInfo
    ): Boolean {
        // This must happen before any cluster counting, because the reporter's setClustersReused
        // and setClustersIndexed reject calls unless the stage is INDEXING. The Boolean from inner
        // is passed back as it is.
        indexingProgressReporter.setIndexingStage(IndexingStage.INDEXING)
        return inner.onClusteringFinished(descriptor, snapshot, clusters, snapshotSizeInfo, snapshotDelta)
    }

    override suspend fun onIndexingFinished(descriptor: IndexDescriptor, snapshot: Snapshot) {
        // After AWAIT_COMPLETION, any later setClustersIndexed or setClustersReused call fails its
        // stage check.
        indexingProgressReporter.setIndexingStage(IndexingStage.AWAIT_COMPLETION)
        inner.onIndexingFinished(descriptor, snapshot)
    }

    /**
     * There is no stage change here, and the cluster sets and returned string sets pass through
     * untouched.
     */
    override suspend fun beforeClustersIndexed(descriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileCluster>): Set<String> {
        return inner.beforeClustersIndexed(descriptor, snapshot, clusters)
    }

    override suspend fun afterClustersIndexed(descriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileClusterDTO>) {
        inner.afterClustersIndexed(descriptor, snapshot, clusters)
    }

    override suspend fun reuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>
    ): Set<String> {
        return inner.reuseClusters(descriptor, newSnapshot, oldRevision, clusters)
    }

    override suspend fun tryReuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>
    ): Set<String> {
        return inner.tryReuseClusters(descriptor, newSnapshot, oldRevision, clusters)
    }
}
