/*
 * Adapts a GitRelativePath<Path> to the EmbGitRelativePath interface by forwarding parent lookup,
 * containment and resolution to the wrapped value.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbGitRelativePath
import ai.grazie.code.vcs.model.GitRelativePath
import java.nio.file.Path

internal class EmbGitRelativePathImpl(val relativePath: GitRelativePath<Path>) : EmbGitRelativePath<Path> {
  override val path: String = relativePath.path

  override fun getParentDirectory(): EmbGitRelativePath<Path> {
    return EmbGitRelativePathImpl(relativePath.parentDirectory)
  }

  override fun contains(other: EmbGitRelativePath<Path>): Boolean {
    return relativePath.contains(other.toRelativePath())
  }

  override fun resolvePath(parent: Path): Path {
    return relativePath.resolvePath(parent)
  }

  /**
   * Hashes only the wrapped path, so two instances that compare equal below also share a hash.
   */
  override fun hashCode(): Int {
    return relativePath.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Compares exact runtime classes, so a subclass instance never equals this one.
    if (javaClass != other?.javaClass) return false

    other as EmbGitRelativePathImpl

    if (relativePath != other.relativePath) return false
    if (path != other.path) return false

    return true
  }
}
