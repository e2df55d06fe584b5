/*
 * Tree node pairing a cluster with its diff info and a mutable set of child nodes.
 */
package ai.grazie.code.indexing.index.cluster

import ai.grazie.code.indexing.index.cluster.diff.ClusterDiffInfo
import ai.grazie.code.indexing.types.cluster.FileCluster

data class FileClusterNode(
    var cluster: FileCluster,
    val children: MutableSet<FileClusterNode>,
    val diffInfo: ClusterDiffInfo
) {
    // Children are not part of a node's identity
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileClusterNode) return false
        if (cluster != other.cluster) return false
        if (diffInfo != other.diffInfo) return false
        return true
    }

    /**
     * The hash combines cluster and diffInfo with factor 31, matching equals; reassigning cluster
     * changes it, so do so only while the node is outside any hash set.
     */
    override fun hashCode(): Int {
        var result = cluster.hashCode()
        result = 31 * result + diffInfo.hashCode()
        return result
    }
}
