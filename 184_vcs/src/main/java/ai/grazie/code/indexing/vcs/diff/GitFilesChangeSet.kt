/*
 * Groups repository file changes into added, removed and modified sets of relative paths, built
 * from plain strings and grown in place by merging.
 */
package ai.grazie.code.indexing.vcs.diff

import ai.grazie.code.indexing.types.vcs.RelativePath

data class GitFilesChangeSet(
  val added: MutableSet<RelativePath>,
  val removed: MutableSet<RelativePath>,
  val modified: MutableSet<RelativePath>,
) {
  companion object {
    fun fromStrings(added: Set<String>, removed: Set<String>, modified: Set<String>): GitFilesChangeSet {
      val addedSet = added.map { RelativePath(it) }.toMutableSet()
      val removedSet = removed.map { RelativePath(it) }.toMutableSet()
      val modifiedSet = modified.map { RelativePath(it) }.toMutableSet()
      return GitFilesChangeSet(addedSet, removedSet, modifiedSet)
    }
  }

  /**
   * Mutates this instance, unioning each category on its own; duplicates collapse, and a path
   * found in two categories stays in both.
   */
  fun mergeWith(other: GitFilesChangeSet) {
    added.addAll(other.added)
    removed.addAll(other.removed)
    modified.addAll(other.modified)
  }
}
