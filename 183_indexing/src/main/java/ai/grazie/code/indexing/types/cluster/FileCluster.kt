/*
 * Holds one named group of file paths within a snapshot, together with hashes of its content and
 * paths and of its children, its children's names, its depth and its content size. Identity is the
 * snapshot plus the name, so equals and hashCode agree and ignore the mutable hashes. By contrast,
 * fullContentsEqual compares everything except the snapshot. After clear releases the data,
 * asFileClusterDTO refuses to convert the cluster.
 */
package ai.grazie.code.indexing.types.cluster

import ai.grazie.code.indexing.model.cluster.ClusterProcessedInfo
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.types.utils.HashUtils

data class FileCluster(
  val snapshot: Snapshot,
  val name: String,
  var parentName: String?,
  val paths: ClusterPathStorage,
  val depth: Int,
) {
  var childrenHash: ByteArray = ByteArray(0)
  var contentAndPathsHash: ByteArray = ByteArray(0)
  var childrenNames: Set<String> = emptySet()

  var contentSizeBytes: Long = 0

  /**
   * Volatile, so a clear made on one thread is visible to the check in asFileClusterDTO on
   * another.
   */
  @Volatile private var cleared: Boolean = false

  /**
   * Doesn't compare clusters' snapshots.
   */
  fun fullContentsEqual(otherCluster: FileCluster): Boolean =
    this.name == otherCluster.name &&
            this.contentAndPathsHash.contentEquals(otherCluster.contentAndPathsHash) &&
            this.childrenHash.contentEquals(otherCluster.childrenHash) &&
            this.childrenNames == otherCluster.childrenNames &&
            this.paths.paths == otherCluster.paths.paths &&
            this.depth == otherCluster.depth

  override fun hashCode(): Int {
    return name.hashCode() + 31 * snapshot.hashCode()
  }

  override fun equals(other: Any?): Boolean =
    (this === other) || (other is FileCluster &&
            this.snapshot == other.snapshot &&
            this.name == other.name)

  /**
   * Releases the cluster's data; a cleared cluster can no longer be converted to a [FileClusterDTO].
   */
  fun clear() {
    // The contentSizeBytes, name, depth and snapshot fields are left unchanged.
    cleared = true

    parentName = null
    contentAndPathsHash = ByteArray(0)
    childrenHash = ByteArray(0)
    childrenNames = emptySet()
    paths.clear()
  }

  override fun toString(): String {
    return "FileCluster(snapshot=$snapshot, name=$name, parentName=$parentName, paths=$paths, depth=$depth)"
  }

  companion object {
    fun FileCluster.asFileClusterDTO(processedInfo: ClusterProcessedInfo?): FileClusterDTO {
      val fileCluster = this
      // Throws IllegalStateException once clear has run.
      check(!fileCluster.cleared)
      // The paths hash is taken over the paths joined with ';', so their order changes it.
      return FileClusterDTO(
        fileCluster.name,
        hash = HashUtils.asHashToString(fileCluster.contentAndPathsHash),
        childHash = HashUtils.asHashToString(fileCluster.childrenHash),
        pathsHash = HashUtils.stringHash(fileCluster.paths.paths.joinToString(";")),
        fileCluster.depth,
        processedInfo
      )
    }
  }
}
