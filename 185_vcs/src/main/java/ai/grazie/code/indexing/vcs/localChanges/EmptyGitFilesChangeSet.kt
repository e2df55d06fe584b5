/*
 * Serves as a change set with nothing added, removed or modified, so merging anything into it
 * yields that other change set's contents.
 */
package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.ce.model.EmbGitFilesChangeSet
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import java.nio.file.Path

class EmptyGitFilesChangeSet : EmbGitFilesChangeSet<Path> {

    override val added: Set<EmbNormalizedRelativePath<Path>> = emptySet()
    override val removed: Set<EmbNormalizedRelativePath<Path>> = emptySet()
    override val modified: Set<EmbNormalizedRelativePath<Path>> = emptySet()

    /**
     * Since this side contributes nothing, the result is built from other's three sets alone;
     * merging with added {a} gives added {a}.
     */
    override fun mergeWith(other: EmbGitFilesChangeSet<Path>): EmbGitFilesChangeSet<Path> =
        GitLocalFilesProviderBuilder.changeSetOf(
            other.added,
            other.removed,
            other.modified
        )
}
