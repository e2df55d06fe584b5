/*
 * Holds three path sets and merges with another change set by taking the union of each category
 * separately. The result is a new change set, and neither input is changed.
 */
package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.ce.model.EmbGitFilesChangeSet
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import java.nio.file.Path

class MergedChangeSet(
    override val added: Set<EmbNormalizedRelativePath<Path>>,
    override val removed: Set<EmbNormalizedRelativePath<Path>>,
    override val modified: Set<EmbNormalizedRelativePath<Path>>
) : EmbGitFilesChangeSet<Path> {

    override fun mergeWith(other: EmbGitFilesChangeSet<Path>): EmbGitFilesChangeSet<Path> {
        // Copying to a mutable set keeps this set unchanged; added {a,b} merged with {b,c} gives
        // {a,b,c}.
        val mergedSet = this@MergedChangeSet.added.toMutableSet().apply { addAll(other.added) }.toSet()
        val removedSet = this@MergedChangeSet.removed.toMutableSet().apply { addAll(other.removed) }.toSet()
        val modifiedSet = this@MergedChangeSet.modified.toMutableSet().apply { addAll(other.modified) }.toSet()
        // Categories are not reconciled, so a path added in one set and removed in the other
        // appears in both.
        return GitLocalFilesProviderBuilder.changeSetOf(
            mergedSet,
            removedSet,
            modifiedSet,
        )
    }
}
