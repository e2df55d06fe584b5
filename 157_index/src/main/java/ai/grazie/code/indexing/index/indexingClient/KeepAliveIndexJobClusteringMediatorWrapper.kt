/*
 * Wraps a ClusteringMediator so that every callback goes straight to the inner mediator, and its
 * results come back unchanged. After indexing, reuse or tryReuse of clusters, it also pings the
 * index job through IndexJobClient. The shared lastUpdated timestamp throttles these pings to one
 * per five-minute window. The ping runs only after the inner call returns, so an exception from
 * inner skips it.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.IndexJobClient
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import java.lang.System.currentTimeMillis
import kotlin.time.Duration.Companion.minutes

/**
 * @see ClusteringMediator
 */
class KeepAliveIndexJobClusteringMediatorWrapper(
    private val inner: ClusteringMediator,
    private val apiClient: IndexJobClient,
    private val jobId: Int,
) : ClusteringMediator {
    /**
     * 5 minutes in milliseconds is 300000, the minimum gap between two pings.
     */
    private val keepAlivePeriod = 5.minutes.inWholeMilliseconds
    /**
     * Set at construction, so the first ping can go out no earlier than five minutes after the
     * wrapper is created.
     */
    private var lastUpdated = currentTimeMillis()

    override suspend fun onClusteringStarted(descriptor: IndexDescriptor, snapshot: Snapshot) {
        inner.onClusteringStarted(descriptor, snapshot)
    }

    override suspend fun onClusteringFinished(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo?
    ): Boolean {
        return inner.onClusteringFinished(descriptor, snapshot, clusters, snapshotSizeInfo)
    }

    override suspend fun beforeClustersIndexed(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileCluster>,
    ): Set<String> {
        return inner.beforeClustersIndexed(descriptor, snapshot, clusters)
    }

    override suspend fun afterClustersIndexed(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileCluster>
    ) {
        inner.afterClustersIndexed(descriptor, snapshot, clusters)
        // Pings only after the batch has been handled by inner.
        keepAlive()
    }

    override suspend fun onIndexingFinished(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        snapshotProcessedInfo: SnapshotProcessedInfo
    ) {
        inner.onIndexingFinished(descriptor, snapshot, snapshotProcessedInfo)
    }

    override suspend fun reuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>
    ): Set<String> {
        // also hands back inner's set of strings unchanged while pinging as a side effect.
        return inner.reuseClusters(descriptor, newSnapshot, oldRevision, clusters).also {
            keepAlive()
        }
    }

    override suspend fun tryReuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>
    ): Set<String> {
        return inner.tryReuseClusters(descriptor, newSnapshot, oldRevision, clusters).also {
            keepAlive()
        }
    }

    // Pings the index job at most once per keepAlivePeriod.
    private suspend fun keepAlive() {
        val currentTime = currentTimeMillis()
        // Example: with lastUpdated at 0, a call at 299999 ms returns early and a call at 300000
        // ms pings.
        if (currentTime - lastUpdated < keepAlivePeriod) {
            return
        }
        // The timestamp is stored before the remote call, so a failing keepAliveIndexJob still
        // starts a new five-minute window.
        lastUpdated = currentTimeMillis()
        apiClient.keepAliveIndexJob(jobId)
    }
}
