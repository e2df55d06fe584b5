/*
 * Holds one mutable limit; @Volatile makes writes visible across threads.
 */
package ai.grazie.code.indexing.index.cluster

object FileClusterBuilderLimits {
    @Volatile
    var maxNewClustersUserMode: Int = 50_000 /* configurable */
}
