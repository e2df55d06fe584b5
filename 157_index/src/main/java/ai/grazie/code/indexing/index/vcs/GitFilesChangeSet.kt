/*
 * Holds three mutable path sets that callers can build from strings and then combine in place.
 * Nothing removes a path from one set when it is added to another.
 */
package ai.grazie.code.indexing.index.vcs

import ai.grazie.code.indexing.types.vcs.RelativePath

public data class GitFilesChangeSet(
    val added: MutableSet<RelativePath>,
    val removed: MutableSet<RelativePath>,
    val modified: MutableSet<RelativePath>
) {
    /**
     * This changes the receiver and leaves other unchanged. A path can end up in more than one
     * set, for example both removed and added.
     */
    public fun mergeWith(other: GitFilesChangeSet) {
        added.addAll(other.added)
        removed.addAll(other.removed)
        modified.addAll(other.modified)
    }

    public companion object {
        public fun fromStrings(
            added: Set<String>,
            removed: Set<String>,
            modified: Set<String>
        ): GitFilesChangeSet = GitFilesChangeSet(
            added.map { RelativePath(it) }.toMutableSet(),
            removed.map { RelativePath(it) }.toMutableSet(),
            modified.map { RelativePath(it) }.toMutableSet()
        )
    }
}
