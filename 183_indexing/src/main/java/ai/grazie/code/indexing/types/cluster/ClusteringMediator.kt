/*
 * Declares suspend hooks that receive an index descriptor and snapshot, so an implementation can
 * act before and after clusters are indexed, reuse clusters from an older revision, and observe
 * the start and end of clustering. Every member except onIndexingFinished is abstract, so
 * implementations must supply them, while onIndexingFinished does nothing by default.
 */
package ai.grazie.code.indexing.types.cluster

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotDeltaInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo

/**
 * Callbacks invoked around the clustering and indexing of a snapshot.
 */
interface ClusteringMediator {
  suspend fun beforeClustersIndexed(descriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileCluster>): Set<String>
  suspend fun afterClustersIndexed(descriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileClusterDTO>)

  suspend fun reuseClusters(descriptor: IndexDescriptor, newSnapshot: Snapshot, oldRevision: String, clusters: Set<FileCluster>): Set<String>
  suspend fun tryReuseClusters(descriptor: IndexDescriptor, newSnapshot: Snapshot, oldRevision: String, clusters: Set<FileCluster>): Set<String>

  suspend fun onClusteringStarted(
    descriptor: IndexDescriptor,
    snapshot: Snapshot
  )
  /**
   * If no delta is passed, one is built from the cluster count alone.
   */
  suspend fun onClusteringFinished(
    descriptor: IndexDescriptor,
    snapshot: SnapshotExtended,
    clusters: Long,
    snapshotSizeInfo: SnapshotSizeInfo,
    snapshotDelta: SnapshotDeltaInfo = SnapshotDeltaInfo(clusters)
  ): Boolean

  suspend fun onIndexingFinished(
    descriptor: IndexDescriptor,
    snapshot: Snapshot
  ) = Unit
}
