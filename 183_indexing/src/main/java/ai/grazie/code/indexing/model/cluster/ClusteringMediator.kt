/*
 * Declares suspending hooks keyed by an IndexDescriptor and a Snapshot: the start and end of
 * clustering, before and after each FileCluster is indexed, the end of indexing, and the reuse of
 * clusters from an older revision.
 */
package ai.grazie.code.indexing.model.cluster

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.snapshot.Snapshot

interface ClusteringMediator {
    suspend fun onClusteringStarted(descriptor: IndexDescriptor, snapshot: Snapshot)
    suspend fun onClusteringFinished(descriptor: IndexDescriptor, snapshot: Snapshot, clusterCount: Long): Boolean
    suspend fun beforeClusterIndexed(descriptor: IndexDescriptor, snapshot: Snapshot, cluster: FileCluster): Boolean
    suspend fun afterClusterIndexed(descriptor: IndexDescriptor, snapshot: Snapshot, cluster: FileCluster)
    suspend fun onIndexingFinished(descriptor: IndexDescriptor, snapshot: Snapshot)
    /**
     * The two reuse methods differ in input: cluster ids here, whole FileCluster objects in
     * tryReuseClusters.
     */
    suspend fun reuseClusters(descriptor: IndexDescriptor, newSnapshot: Snapshot, oldRevision: String, clusterIds: Set<String>): Set<String>
    suspend fun tryReuseClusters(descriptor: IndexDescriptor, newSnapshot: Snapshot, oldRevision: String, clusters: Set<FileCluster>): Set<String>
}
