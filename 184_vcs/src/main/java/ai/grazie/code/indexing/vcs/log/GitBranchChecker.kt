package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import java.nio.file.Path

/**
 * Determines whether a git revision is orphaned (disconnected from the remote main branch)
 * or referenced (still traceable to the main branch).
 *
 * A revision is considered orphaned when:
 * - The repository has a remote main branch to compare against, AND
 * - No merge-base between the revision and the remote main branch can be found.
 */
class GitBranchChecker(
    private val gitProviders: EmbGitProviders<Path>,
) {
    companion object {
        /**
         * Order matters: the first ref that resolves wins, so origin/HEAD takes precedence over
         * main, and main over master.
         */
        private val LOCAL_FALLBACK_REFS = listOf(
            "refs/remotes/origin/HEAD",
            "refs/remotes/origin/main",
            "refs/remotes/origin/master",
        )
    }

    /**
     * Checks if a revision of VCS data should be considered "orphaned".
     *
     * @param repositoryRoot Path to the git repository root
     * @param revision The git revision SHA to check
     * @return true if the revision is orphaned,
     *         false if it is referenced
     *
     * Decision algorithm:
     * 1. If we cannot find the remote main branch ref → not orphaned (false)
     * 2. If merge-base check throws an exception → orphaned (true)
     * 3. If merge-base exists → referenced (false)
     * 4. If merge-base is null but ref was found → orphaned (true)
     */
    suspend fun isOrphanedRevision(repositoryRoot: Path, revision: String): Boolean {
        // Holds a commit SHA, not a ref name, so merge-base compares against that exact commit.
        val mainRef = findRemoteMainRef(repositoryRoot)
        if (mainRef == null) {
            // Without a main commit to compare against, nothing is flagged as orphaned.
            return false
        }

        return try {
            val mergeBase = gitProviders.mergeBase(repositoryRoot, revision, mainRef)
            mergeBase == null
        } catch (_: Exception) {
            // Any failure, not just a missing merge-base, counts as orphaned.
            true
        }
    }

    /**
     * Finds the latest version of the main branch in the remote repository.
     */
    private suspend fun findRemoteMainRef(repositoryRoot: Path): String? {
        try {
            val trackedBranch = gitProviders.lsRemoteDefaultBranch(repositoryRoot, "origin")
            if (trackedBranch != null) {
                // Maps the remote's branch name to its local tracking ref, e.g. "refs/heads/main"
                // becomes "refs/remotes/origin/main"; revParse then reads it without contacting
                // the remote.
                val remoteTrackingRef = trackedBranch.replace("refs/heads/", "refs/remotes/origin/")
                val headSHA = gitProviders.revParse(repositoryRoot, remoteTrackingRef)
                if (headSHA != null) return headSHA
                // Upstream is configured but the remote-tracking ref is not present locally.
                // Still try the canonical refs.
            }
        } catch (e: Exception) {
            // Could not determine remote default branch; proceed to fall back on common ref names.
        }

        for (ref in LOCAL_FALLBACK_REFS) {
            // Each ref gets its own try, so one failing lookup doesn't stop the remaining
            // candidates.
            try {
                val sha = gitProviders.revParse(repositoryRoot, ref)
                if (sha != null) return sha
            } catch (e: Exception) {
                // This local ref not found; continue to check other candidates before concluding no main branch is available.
            }
        }

        return null
    }
}
