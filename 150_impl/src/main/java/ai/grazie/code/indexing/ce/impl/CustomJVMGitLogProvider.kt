/*
 * Implements GitLogProvider for repositories on disk by running git log through the git helper and
 * parsing its delimited output into GitCommit objects, while headCommit is passed to
 * JVMGitLogProvider. log first asks for non-merge commits in from..to; if that call throws and
 * strict is false, it prints the error and lists commits reachable from to instead.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.vcs.jvm.JVMGitLogProvider
import ai.grazie.code.vcs.jvm.git
import ai.grazie.code.vcs.model.GitCommit
import ai.grazie.code.vcs.model.GitCommitMeta
import ai.grazie.code.vcs.model.GitLogProvider
import ai.grazie.code.vcs.model.GitUser
import java.nio.file.Path
import kotlin.time.Instant

object CustomJVMGitLogProvider : GitLogProvider<Path> {
    val default = JVMGitLogProvider

    override suspend fun headCommit(repositoryRoot: Path) = default.headCommit(repositoryRoot)

    override suspend fun log(range: Pair<String, String>, repositoryRoot: Path, strict: Boolean): List<GitCommit> {
        val (from, to) = range

        fun parseGitCommits(stdout: String): List<GitCommit> {
            // Splitting on both markers can leave empty or partial pieces, and mapNotNull drops
            // any piece that does not yield exactly six fields.
            return stdout.split("\u0001\u0001", "\u0003\u0003").mapNotNull { record: String ->
                val parts = record.split("\u0002\u0002").takeIf { it.size == 6 } ?: return@mapNotNull null
                // Destructuring stops at component5, so the sixth field, the body, is read by
                // index.
                val (hash, authorName, authorEmail, authorTimestamp, subject) = parts
                val body = parts[5]

                // The timestamp field holds seconds, so 1700000000 becomes 1700000000000 ms;
                // toLong throws if the field is not numeric.
                GitCommit(
                    hash = hash,
                    meta = GitCommitMeta(
                        subject = subject,
                        body = body,
                        author = GitUser(
                            name = authorName,
                            email = authorEmail,
                        ),
                        timestamp = Instant.fromEpochMilliseconds(authorTimestamp.toLong() * 1000),
                    )
                )
            }
        }
        val stdout = try {
            git(arrayOf("log", "--pretty=format:$FORMAT", "$from..$to", "--no-merges"), repositoryRoot)
        } catch (ex: Throwable) {
            // The fallback call is not wrapped, so if it fails too, that error propagates.
            if (strict) throw ex
            // Fall back to the most recent commits reachable from the end of the range
            println("git log failed: ${ex.message}")
            val maxCount = 100_000
            git(arrayOf("log", "--pretty=format:$FORMAT", "--max-count=$maxCount", to, "--no-merges"), repositoryRoot)
        }
        return parseGitCommits(stdout)
    }

}
