/*
 * Helpers that ask a git repository questions through an EmbGitProviders instance. They pick the
 * indexed revision closest to the current one by counting commits in either direction, check or
 * resolve the repository root, choose a remote URL by a fixed preference order, and wrap git calls
 * so that failures become logged warnings and null. The functions keep no state of their own and
 * share only the logger and the preferred remote list.
 */
package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.exceptions.IndexingGitException
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException

object GitLogUtils {
    val logger: KLogger = KotlinLogging.logger {}

    /**
     * Find the nearest indexed revision in the git log starting from the current revision.
     */
    suspend fun findNearestIndexedRevisionInLog(
        gitProviders: EmbGitProviders<Path>,
        indexedRevisionsSorted: List<String>,
        projectDir: Path,
        currentRevision: String
    ): String? {
        // Collects each usable indexed revision with its commit distance from currentRevision.
        val revisionDistances = mutableListOf<Pair<String, Int>>()
        
        for (revision in indexedRevisionsSorted) {
            if (revision == currentRevision) {
                revisionDistances.add(revision to 0)
                continue
            }
            try {
                val parentDistance = gitProviders.log(
                    repositoryRoot = projectDir,
                    range = revision to currentRevision,
                    strict = true
                ).size

                // A nonzero count from the range revision to currentRevision is taken as revision
                // lying behind the current one at that distance. For example, three commits in the
                // range give distance 3.
                if (parentDistance > 0) {
                    revisionDistances.add(revision to parentDistance)
                } else {
                    // When the forward range is empty, the reversed range tests whether revision
                    // lies ahead of the current one. A revision with an empty result both ways is
                    // dropped.
                    val childDistance = gitProviders.log(
                        repositoryRoot = projectDir,
                        range = currentRevision to revision,
                        strict = true
                    ).size

                    if (childDistance > 0) {
                        revisionDistances.add(revision to childDistance)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown here so the generic handler below cannot swallow
                // coroutine cancellation.
                throw e
            } catch (e: Exception) {
                logger.info { "Revision $revision is not a parent for $currentRevision" }
            }
        }

        // minByOrNull keeps the first pair with the smallest distance. Ties therefore go to the
        // earlier entry of indexedRevisionsSorted, and an exact match with distance 0 always wins.
        val nearestRevision = revisionDistances.minByOrNull { it.second }?.first
        if (nearestRevision == null && indexedRevisionsSorted.isNotEmpty()) {
            // The first entry is used as the fallback, which the log calls the latest indexed
            // revision. An empty input list skips this and returns null.
            val fallback = indexedRevisionsSorted.first()
            logger.info { "No indexed revision found in log for $currentRevision, falling back to latest indexed revision $fallback" }
            return fallback
        }

        logger.info { "Nearest indexed revision for $currentRevision is $nearestRevision" }
        return nearestRevision
    }

    suspend fun isGitRepo(
        gitProviders: EmbGitProviders<Path>,
        projectDir: Path
    ): Boolean {
        val repositoryRoot = gitProviders.getRepositoryRoot(projectDir)
        // This is true only when projectDir is itself the root, not a subdirectory. toRealPath
        // resolves symlinks before the comparison.
        return repositoryRoot != null && projectDir.toRealPath() == repositoryRoot.toRealPath()
    }

    suspend fun resolveGitRepoRoot(
        gitProviders: EmbGitProviders<Path>,
        path: Path
    ): Path? {
        val repositoryRoot = gitProviders.getRepositoryRoot(path) ?: return null

        // A subdirectory still resolves to the root. The comparison only decides whether to log.
        if (repositoryRoot.toRealPath() != path.toRealPath()) {
            logger.info { "Resolved git repository root from subdirectory: $path -> $repositoryRoot" }
        }

        return repositoryRoot
    }

    /**
     * Get the git remote URL for the given project directory.
     * We run a smart strategy:
     *   - if 'upstream' remote exists, use it.
     *   - else, if 'origin' remote exists, use it.
     *   - else, check current branch tracking remote and try that first.
     *   - After that, try any other remote names.
     */
    suspend fun getGitRemoteUrl(
        projectDir: Path,
        gitProviders: EmbGitProviders<Path>,
    ): String? {
        // Try preferred remote names first
        val preferredUrl = firstResolvableRemoteUrl(projectDir, gitProviders, PREFERRED_REMOTE_NAMES)
        if (preferredUrl != null) return preferredUrl

        // If the remotes cannot be listed, the search stops with null instead of throwing.
        val remotes = try {
            gitProviders.getRemotes(projectDir)
        } catch (e: Exception) {
            logger.info { "Failed to list git remotes for '$projectDir': ${e.message}" }
            return null
        }

        // Preferred names are removed because they were already tried above.
        val remoteNames = remotes.filterNot { it in PREFERRED_REMOTE_NAMES }

        val tracked = try {
            // The branch's tracked remote is kept only if it is among the remaining, non-preferred
            // remotes.
            gitProviders.getCurrentBranchRemote(projectDir)?.takeIf { remoteNames.contains(it) }
        } catch (e: Exception) {
            logger.info { "Failed to resolve tracked remote for '$projectDir': ${e.message}" }
            null
        }

        // This puts the tracked remote first without repeating it. For example, remotes [fork,
        // mine] with tracked mine give [mine, fork].
        val ordered = (listOfNotNull(tracked) + remoteNames).distinct()
        val url = firstResolvableRemoteUrl(projectDir, gitProviders, ordered)
        if (url == null) {
            val all = PREFERRED_REMOTE_NAMES + ordered
            logger.info { "No usable git remote URL for '$projectDir' (checked: ${all.joinToString()})" }
        }
        return url
    }

    private val PREFERRED_REMOTE_NAMES = listOf("upstream", "origin")

    private suspend fun firstResolvableRemoteUrl(
        projectDir: Path,
        gitProviders: EmbGitProviders<Path>,
        remoteNames: List<String>,
    ): String? {
        for (remoteName in remoteNames) {
            val url = try {
                gitProviders.getRemoteUrl(projectDir, remoteName)
            } catch (e: Exception) {
                null
            }
            // A null, blank or "error:"-containing result counts as unusable, and the loop moves
            // on to the next name.
            if (!url.isNullOrBlank() && "error:" !in url) return url
        }
        return null
    }

    suspend fun <T> callGitSafely(
        message: String,
        eventListener: IndexingEventListener?,
        action: suspend () -> T
    ): T? {
        // Every failure except cancellation is logged and reported as a warning, then becomes null. A nullable T
        // cannot tell a failure from a null result.
        return runCatching {
            action()
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            logger.warn { "$message ${e.message}" }
            eventListener?.onWarning(
                IndexingGitException(
                    message,
                    e
                )
            )
            null
        }
    }
}
