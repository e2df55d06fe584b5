/*
 * Builds file clusters, either streamed as a flow or as a set of tree nodes.
 */
package ai.grazie.code.indexing.index.cluster

import ai.grazie.code.indexing.types.cluster.FileCluster
import kotlinx.coroutines.flow.Flow

interface FileClusterBuilder {
    suspend fun buildClusters(): Flow<FileCluster>
    suspend fun buildClusterTree(): Set<FileClusterNode>
}
