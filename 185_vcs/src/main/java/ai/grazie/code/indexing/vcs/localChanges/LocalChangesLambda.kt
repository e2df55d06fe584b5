/*
 * Exposes the local-changes query for one project directory as a suspend callable object.
 */
package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.ce.model.EmbGitFilesChangeSet
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import java.nio.file.Path

class LocalChangesLambda(
    private val gitProviders: EmbGitProviders<Path>,
    private val projectDir: Path,
) {

    suspend operator fun invoke(): EmbGitFilesChangeSet<Path> {
        // Each call queries the providers again; no result is kept between calls.
        return gitProviders.localChanges(projectDir)
    }
}
