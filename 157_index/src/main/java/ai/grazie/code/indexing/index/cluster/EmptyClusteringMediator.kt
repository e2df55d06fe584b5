/*
 * No-op ClusteringMediator. Every lifecycle callback returns without acting. onClusteringFinished
 * always answers true. beforeClustersIndexed hands back the names of all clusters it receives.
 * Both reuse methods report no names. Being an object, it keeps no state, so calls may come in any
 * order.
 */
package ai.grazie.code.indexing.index.cluster

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotDeltaInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster

object EmptyClusteringMediator : ClusteringMediator {
    override suspend fun onClusteringStarted(descriptor: IndexDescriptor, snapshot: Snapshot) {
    }

    override suspend fun onClusteringFinished(
        descriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo,
        snapshotDelta: SnapshotDeltaInfo,
    ) = true

    /**
     * Maps each cluster to its name; clusters sharing a name collapse into one entry of the
     * returned set.
     */
    override suspend fun beforeClustersIndexed(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileCluster>,
    ): Set<String> = clusters.map { it.name }.toSet()

    override suspend fun afterClustersIndexed(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileClusterDTO>,
    ) {
    }

    override suspend fun onIndexingFinished(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
    ) {
    }

    /**
     * Returns an empty set whatever revision and clusters are passed.
     */
    override suspend fun reuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>,
    ): Set<String> = emptySet()

    /**
     * Returns an empty set, like reuseClusters, for any input.
     */
    override suspend fun tryReuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>,
    ): Set<String> = emptySet()
}
