/*
 * Holds git helpers that share one logger. One picks the indexed revision with the shortest commit
 * log up to the current revision. One checks for a .git directory. One runs a git action and turns
 * any failure other than cancellation into a logged null.
 */
package ai.grazie.code.indexing.index.utils

import ai.grazie.code.vcs.model.GitLogProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException

object GitLogUtils {

    /**
     * Returns the indexed revision with the fewest commits between it and [currentRevision],
     * skipping revisions whose log cannot be read.
     */
    suspend fun findNearestIndexedRevisionInLog(
        gitLogProvider: GitLogProvider<Path>,
        indexedRevisionsSorted: List<String>,
        projectDir: Path,
        currentRevision: String,
    ): String? {
        var nearestCommits: Int? = null
        var nearestRevision: String? = null

        for (indexedRevision in indexedRevisionsSorted) {
            try {
                val logCommits = gitLogProvider.log(
                    Pair(indexedRevision, currentRevision),
                    projectDir
                )

                // Only a strictly smaller count replaces the current best, so ties keep the
                // earlier revision in the list. For log sizes 5, 3, 3, the second revision wins.
                if ((nearestCommits == null) || (logCommits.size < (nearestCommits ?: 0))) {
                    nearestCommits = logCommits.size
                    nearestRevision = indexedRevision
                }

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure just drops this revision from the search.
                logger.info {"Revision $indexedRevision is not a parent for $currentRevision"}
            }
        }

        logger.info {"Nearest indexed revision for $currentRevision is $nearestRevision"}

        // This is null when the list is empty or when every log call failed.
        return nearestRevision
    }
    fun isGitRepo(projectDir: Path): Boolean {
        val gitDir = projectDir.resolve(".git").toFile()
        // A .git entry that is a plain file gives false.
        return gitDir.exists() && gitDir.isDirectory
    }

    /**
     * Returns the action's result, or null after logging the message together with the exception
     * text.
     */
    suspend fun <T> callGitSafely(message: String, action: suspend () -> T): T? {
        return runCatching {
            action()
        }.onFailure { e ->
            if (e is CancellationException) throw e
            logger.warning { "$message ${e.message}" }
        }.getOrNull()
    }

    val logger = LoggerFactory.create(GitLogUtils::class)
}
