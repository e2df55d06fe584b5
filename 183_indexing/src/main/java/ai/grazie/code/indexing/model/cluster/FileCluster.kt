/*
 * Models one cluster of files in a Snapshot, with hashes of its contents and children, its child
 * names, its paths and its depth. Identity rests on snapshot and name alone, fullContentsEqual
 * compares the contents, and the companion turns a cluster into a FileClusterDTO.
 */
package ai.grazie.code.indexing.model.cluster

import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.utils.HashUtils

data class FileCluster(
  val snapshot: Snapshot,
  val name: String,
  var parentName: String?,
  var contentAndPathsHash: ByteArray,
  var childrenHash: ByteArray,
  val childrenNames: MutableSet<String>,
  val paths: MutableList<String>,
  val depth: Int
) {
  /**
   * Ignores snapshot and parentName, so clusters from different snapshots can match; hash arrays
   * compare by content, and paths compare in order.
   */
  fun fullContentsEqual(otherCluster: FileCluster): Boolean {
    return (this.name == otherCluster.name
      && this.contentAndPathsHash.contentEquals(otherCluster.contentAndPathsHash)
      && this.childrenHash.contentEquals(otherCluster.childrenHash)
      && this.childrenNames == otherCluster.childrenNames
      && this.paths == otherCluster.paths
      && this.depth == otherCluster.depth)
  }

  /**
   * Uses only the fields that equals checks, so changing the var hashes keeps a cluster's place in
   * a hash set.
   */
  override fun hashCode(): Int {
    var result = snapshot.hashCode()
    result = 31 * result + name.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as FileCluster

    if (snapshot != other.snapshot) return false
    if (name != other.name) return false

    return true
  }

  override fun toString(): String {
    return "FileCluster(snapshot=$snapshot, name=$name, parentName=$parentName, contentAndPathsHash=${contentAndPathsHash.contentToString()}, childrenHash=${childrenHash.contentToString()}, childrenNames=$childrenNames, paths=$paths, depth=$depth)"
  }

  companion object {
    fun fromFileCluster(fileCluster: FileCluster): FileClusterDTO {
      return FileClusterDTO(
        name = fileCluster.name,
        contentAndPathsHashBase64 = HashUtils.asHashToString(fileCluster.contentAndPathsHash),
        childrenHashBase64 = HashUtils.asHashToString(fileCluster.childrenHash),
        pathsHashBase64 = HashUtils.stringHash(fileCluster.paths.joinToString(";")),
        depth = fileCluster.depth,
      )
    }
  }
}
