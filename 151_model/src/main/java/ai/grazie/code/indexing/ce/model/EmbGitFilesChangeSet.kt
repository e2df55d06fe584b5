package ai.grazie.code.indexing.ce.model

/**
 * Represents a set of file changes between two points in git history and the
 * working files in the repository.
 */
interface EmbGitFilesChangeSet<Path : Any> {
  /**
   * A path may appear in more than one of these sets; nothing here keeps them disjoint.
   */
  val added: Set<EmbNormalizedRelativePath<Path>>
  val removed: Set<EmbNormalizedRelativePath<Path>>
  val modified: Set<EmbNormalizedRelativePath<Path>>

  fun mergeWith(other: EmbGitFilesChangeSet<Path>): EmbGitFilesChangeSet<Path>

  val isEmpty: Boolean
    get() = added.isEmpty() && modified.isEmpty() && removed.isEmpty()
}
