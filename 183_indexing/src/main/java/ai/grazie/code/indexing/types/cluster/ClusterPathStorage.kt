package ai.grazie.code.indexing.types.cluster

/**
 * Storage of the paths belonging to a [FileCluster].
 */
interface ClusterPathStorage {
  fun addPath(path: String)
  fun clear()
  /**
   * FileCluster compares and hashes this list in order.
   */
  val paths: List<String>
  val size: Int
}
