/*
 * Exposes the cached-changes query for one project directory as a suspend callable object, so
 * callers only invoke it.
 */
package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.ce.model.EmbGitFilesChangeSet
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import java.nio.file.Path

class CachedChangesLambda(
    private val gitProviders: EmbGitProviders<Path>,
    private val projectDir: Path,
) {

    /**
     * Passes an empty list and false as the fixed extra arguments to cachedChanges.
     */
    suspend operator fun invoke(): EmbGitFilesChangeSet<Path> =
        gitProviders.cachedChanges(projectDir, emptyList(), false)
}
