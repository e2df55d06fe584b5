package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import java.nio.file.Path

/**
 * Resolves contributing branches for a snapshot at [revision]: remote containing branches plus
 * the current local branch (if any) when [revision] is reachable from it (ancestor of `HEAD`, or `HEAD` directly).
 */
class SnapshotBranchResolver(private val gitProviders: EmbGitProviders<Path>) {
    suspend fun resolve(repositoryRoot: Path, revision: String): Set<String> {
        val remotes = try {
            gitProviders.getBranches(repositoryRoot, revision) ?: emptySet()
        } catch (_: Exception) {
            emptySet()
        }

        // A detached HEAD or a failed lookup leaves only the remote branches.
        val currentBranch = currentBranchContaining(repositoryRoot, revision) ?: return remotes
        return remotes + currentBranch
    }

    private suspend fun currentBranchContaining(repositoryRoot: Path, revision: String): String? {
        val branch = try {
            gitProviders.symbolicRef(repositoryRoot, "HEAD")
        } catch (_: Exception) {
            null
        }?.removePrefix("refs/heads/") ?: return null

        return try {
            // Comparing against the resolved form lets a revision given another way match. If it
            // does not resolve, the raw text is compared.
            val resolved = gitProviders.revParse(repositoryRoot, revision) ?: revision
            val mergeBase = gitProviders.mergeBase(repositoryRoot, revision, "HEAD")
            // The merge base equals the revision only when it is HEAD or an ancestor of it.
            if (mergeBase == resolved) branch else null
        } catch (_: Exception) {
            null
        }
    }
}
