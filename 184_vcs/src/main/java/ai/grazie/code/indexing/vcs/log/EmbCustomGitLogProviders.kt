/*
 * Wraps a provider by delegation and replaces only the commit-log queries. log reads merge-free
 * commits in from..to and, when not strict, retries on failure with a bounded history ending at
 * to. headCommit parses only the newest commit.
 */
package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitCommit
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException

class EmbCustomGitLogProviders(private val delegate: EmbGitCommandBasedProviders) : EmbGitCommandBasedProviders by delegate {
    override suspend fun log(range: Pair<String, String>, repositoryRoot: Path, strict: Boolean): List<EmbGitCommit> {
        val (from, to) = range
        val stdout = try {
            git(arrayOf("log", "--pretty=format:$LOG_FORMAT", "$from..$to", "--no-merges"), repositoryRoot)
        } catch (e: Throwable) {
            // Cancellation is rethrown before the strict check, so the fallback never swallows
            // coroutine cancellation, even in non-strict mode.
            if (e is CancellationException) throw e
            if (strict) throw e
            logger.warn { "git log failed: ${e.message}" }
            // Fall back to a bounded history ending at `to`
            git(arrayOf("log", "--pretty=format:$LOG_FORMAT", "--max-count=${100 * 1000}", to, "--no-merges"), repositoryRoot)
        }
        return parseGitCommits(stdout)
    }

    override suspend fun headCommit(repositoryRoot: Path): EmbGitCommit? {
        // -1 limits output to one commit; firstOrNull yields null when parsing returns no commits.
        val stdout = git(arrayOf("log", "-1", "--pretty=format:${LOG_FORMAT}"), repositoryRoot)
        return parseGitCommits(stdout).firstOrNull()
    }
}
