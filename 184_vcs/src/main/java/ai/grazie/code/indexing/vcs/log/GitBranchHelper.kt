/*
 * Checks whether a revision shares history with the remote's main branch, and names that branch.
 * Both public methods rely on findRemoteMainRef. It tries origin/HEAD's symbolic ref first, then
 * the server's default branch, then fixed origin/main and origin/master refs. It returns the first
 * ref that revParse resolves, paired with the resolved value. Each provider call is wrapped so
 * that a failure moves on to the next strategy instead of propagating.
 */
package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import java.nio.file.Path

class GitBranchHelper(private val gitProviders: EmbGitProviders<Path>) {
    suspend fun isOrphanedRevision(repositoryRoot: Path, revision: String): Boolean {
        // With no resolvable main ref, the revision is never reported as orphaned.
        val mainRef = findRemoteMainRef(repositoryRoot)?.second ?: return false
        return try {
            gitProviders.mergeBase(repositoryRoot, revision, mainRef) == null
        } catch (_: Exception) {
            // A failed merge-base lookup counts as orphaned.
            true
        }
    }

    /**
     * Keeps the last path segment, so "refs/remotes/origin/main" becomes "main".
     */
    suspend fun findDefaultBranch(repositoryRoot: Path): String? =
        findRemoteMainRef(repositoryRoot)?.first?.substringAfterLast("/")

    private suspend fun findRemoteMainRef(repositoryRoot: Path): Pair<String, String>? {
        try {
            val symbolicRef = gitProviders.symbolicRef(repositoryRoot, "refs/remotes/origin/HEAD")
            if (symbolicRef != null) {
                val resolved = gitProviders.revParse(repositoryRoot, symbolicRef)
                if (resolved != null) return symbolicRef to resolved
            }
        } catch (_: Exception) {
        }

        try {
            val serverDefault = gitProviders.lsRemoteDefaultBranch(repositoryRoot, "origin")
            if (serverDefault != null) {
                // Maps the server ref to its remote-tracking name, so "refs/heads/develop" becomes
                // "refs/remotes/origin/develop", which revParse can resolve locally.
                val remoteRef = serverDefault.replace("refs/heads/", "refs/remotes/origin/")
                val resolved = gitProviders.revParse(repositoryRoot, remoteRef)
                if (resolved != null) return remoteRef to resolved
            }
        } catch (_: Exception) {
        }

        // List order makes main win over master.
        for (ref in LOCAL_FALLBACK_REFS) {
            try {
                val resolved = gitProviders.revParse(repositoryRoot, ref)
                if (resolved != null) return ref to resolved
            } catch (_: Exception) {
            }
        }

        return null
    }

    companion object {
        private val LOCAL_FALLBACK_REFS = listOf(
            "refs/remotes/origin/main",
            "refs/remotes/origin/master"
        )
    }
}
