package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import java.nio.file.Path

/**
 * Helper for determining if a revision is orphaned (shares no history with the remote main/master branch).
 *
 * A revision is considered orphaned if it has no merge-base with the repository's main branch.
 *
 * Usage:
 * ```kotlin
 * val helper = GitBranchHelper(gitProviders)
 * if (helper.isOrphanedRevision(repoRoot, "feature-branch")) {
 *     // Revision is orphaned
 * } else {
 *     // Revision has common history with main
 * }
 * ```
 */
class GitBranchHelper(private val gitProviders: EmbGitProviders<Path>) {
    companion object {
        private val LOCAL_FALLBACK_REFS = listOf("refs/remotes/origin/main", "refs/remotes/origin/master")
    }

    /**
     * Determines if a revision is orphaned (has no merge-base with the remote main/master branch).
     *
     * @param repositoryRoot Repository root directory
     * @param revision Revision to check
     * @return true if revision is orphaned or the merge-base lookup fails, false otherwise
     * (including when no main branch can be found)
     */
    suspend fun isOrphanedRevision(repositoryRoot: Path, revision: String): Boolean {
        // When no main branch resolves, the revision is reported as not orphaned.
        val (_, mainRefSha) = findRemoteMainRef(repositoryRoot) ?: return false
        return try {
            gitProviders.mergeBase(repositoryRoot, revision, mainRefSha) == null
        } catch (_: Exception) {
            // Any merge-base failure counts as orphaned.
            true
        }
    }

    /**
     * Tries origin/HEAD first, then asks the remote for its default branch, then tries fixed
     * main/master names. Returns the ref name and its SHA, or null if every step fails.
     */
    private suspend fun findRemoteMainRef(repositoryRoot: Path): Pair<String, String>? {
        // Try to get the remote HEAD symbolic ref
        val symbolicRefResult = try {
            gitProviders.symbolicRef(repositoryRoot, "refs/remotes/origin/HEAD")
        } catch (_: Exception) {
            null
        }

        if (symbolicRefResult != null) {
            val resolvedSha = try {
                gitProviders.revParse(repositoryRoot, symbolicRefResult)
            } catch (_: Exception) {
                null
            }
            if (resolvedSha != null) return symbolicRefResult to resolvedSha
        }

        // Try to query remote directly for the default branch
        val remoteQueryResult = try {
            val remoteMainRef = gitProviders.lsRemoteDefaultBranch(repositoryRoot, "origin")
            remoteMainRef?.let { ref ->
                val remoteTrackingRef = ref.replace("refs/heads/", "refs/remotes/origin/")
                val resolvedSha = gitProviders.revParse(repositoryRoot, remoteTrackingRef)
                if (resolvedSha != null) remoteTrackingRef to resolvedSha else null
            }
        } catch (_: Exception) {
            // A failed remote query is not fatal; the local refs below are still tried.
            null
        }

        if (remoteQueryResult != null) return remoteQueryResult

        // Last resort: look for local remote-tracking refs
        return LOCAL_FALLBACK_REFS.firstNotNullOfOrNull { ref ->
            val sha = try {
                gitProviders.revParse(repositoryRoot, ref)
            } catch (_: Exception) {
                null
            }
            sha?.let { ref to it }
        }
    }
}
