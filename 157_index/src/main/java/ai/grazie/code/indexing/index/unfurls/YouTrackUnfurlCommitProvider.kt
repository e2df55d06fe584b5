/*
 * Appends YouTrack issue text to a commit's subject line. unfurlCommitMessage pulls issue keys
 * from the subject, drops keys whose prefix is MR or CR, and fetches each remaining key through
 * fetchIssue. It then rebuilds the subject from the summaries and descriptions it got back. Fetch
 * errors are logged and return null, so they only shorten the result, and the commit comes back
 * unchanged when no key is found or none resolves.
 */
package ai.grazie.code.indexing.index.unfurls

import ai.grazie.client.common.model.RequestOptions
import ai.grazie.client.common.retry.withHttpBackoff
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.index.indexingClient.CommitIndexingStats
import ai.grazie.model.cloud.HeaderCollection
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Enriches commit messages with YouTrack issue summaries/descriptions for issue keys
 * like "AP-123" found in the commit subject.
 */
class YouTrackUnfurlCommitProvider(
        val youTrackToken: String,
        private val youTrackHost: String = "https://issues.example"
) : UnfurlCommitProvider {
    private val logger: KLogger = KotlinLogging.logger("YouTrackUnfurlCommitProvider")
    /**
     * Matches an uppercase code of two or more characters, a hyphen and digits as a whole word,
     * such as "AP-123"; "A-1" does not match because the code needs at least two characters.
     */
    private val issueKeyRegex = Regex("\\b([A-Z][A-Z0-9_]+-\\d+)\\b")
    private val spaceReviewPrefixes = setOf("MR", "CR")
    private val httpClient = GrazieKtorHTTPClient.Client.default
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun unfurlCommitMessage(
            commit: EmbGitCommit,
            repo: String,
            stats: CommitIndexingStats
    ): EmbGitCommit =
            withContext(Dispatchers.IO) {
                val commitMessage = commit.meta.subject
                // toSet removes duplicates, so a subject with "AP-1 ... AP-1" triggers one fetch;
                // "MR-5" is dropped because its prefix is in spaceReviewPrefixes.
                val keys =
                        issueKeyRegex
                                .findAll(commitMessage)
                                .map { it.groupValues[1] }
                                .filterNot { it.substringBefore('-') in spaceReviewPrefixes }
                                .toSet()
                if (keys.isEmpty()) return@withContext commit
                // Counts distinct keys before any fetch, so this can exceed
                // youTrackUnfurlsProcessed when fetches fail.
                stats.youTrackUnfurlsFound.addAndGet(keys.size)

                val issues = keys.mapNotNull { key ->
                    runCatching { fetchIssue(key) }
                        .onFailure { e -> logger.info { "Failed to fetch issue $key from YouTrack: ${e.message}" } }
                        .getOrNull()
                }

                if (issues.isEmpty()) return@withContext commit
                stats.youTrackUnfurlsProcessed.addAndGet(issues.size)

                // Trailing whitespace is trimmed so each ": summary" is joined directly to the
                // subject text.
                val builder = StringBuilder(commitMessage.trimEnd())
                issues.forEach { issue ->
                    if (!issue.summary.isNullOrBlank()) {
                        builder.append(": ").append(issue.summary.trim())
                    }
                    val descr = issue.description?.trim().orEmpty()
                    if (descr.isNotEmpty()) {
                        // A 450-character description is cut to 300 characters plus an ellipsis,
                        // 301 in all; its lines are indented two spaces under the subject.
                        val max = 300
                        val s = if (descr.length > max) descr.take(max) + "\u2026" else descr
                        builder.append("\n  ").append(s.replace("\n", "\n  "))
                    }
                }
                commit.copy(
                        meta = commit.meta.copy(subject = builder.toString())
                )
            }

    private suspend fun fetchIssue(idReadable: String): YouTrackIssue? {
        val fields = "idReadable,summary,description"
        val url = "$youTrackHost/api/issues/$idReadable?fields=$fields"

        val headers = HeaderCollection().apply {
            add("Accept", "application/json")
            add("Authorization", "Bearer $youTrackToken")
        }
        val options = RequestOptions(headers)
        return runCatching {
            httpClient.withHttpBackoff(logger) {
                val response = get(url, options)
                // A missing body becomes an empty string, which fails to decode, and getOrElse
                // then turns that failure into null.
                val body = response.content.orEmpty()
                json.decodeFromString(YouTrackIssue.serializer(), body)
            }
        }.getOrElse { e ->
            logger.info { "Failed to fetch YouTrack issue $idReadable: ${e.message}" }
            null
        }
    }
}
