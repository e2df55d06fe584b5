/*
 * Enriches a commit's subject with details of the issues it mentions. unfurlCommitMessage finds
 * issue keys in the subject, fetches each one through fetchIssue on the IO dispatcher and skips
 * any that fail. It then returns a copy of the commit whose subject has each summary and shortened
 * description appended. The original commit is returned unchanged when no key matches or no issue
 * could be fetched. fetchIssue sends an authenticated GET and decodes the body, returning null on
 * a non-2xx status or a parse error.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class YouTrackUnfurlCommitProvider(val youTrackToken: String) {
    private val logger: MPPLogger = LoggerFactory.create("YouTrackUnfurlCommitProvider")

    /**
     * Matches a whole word made of an uppercase prefix of two or more characters, a hyphen and
     * digits, such as "ABC-123" in "Fix ABC-123 crash". A key like "A-1" does not match.
     */
    private val issueKeyRegex = Regex("""\b([A-Z][A-Z0-9_]+-\d+)\b""")

    private val httpClient by lazy { HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build() }

    /**
     * Ignoring unknown keys lets the response carry extra fields without decoding failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun unfurlCommitMessage(commit: EmbGitCommit): EmbGitCommit = withContext(Dispatchers.IO) {
        val commitMessage = commit.meta.subject
        // toSet drops repeated keys, so each issue is requested only once.
        val keys = issueKeyRegex.findAll(commitMessage).map { it.groupValues[1] }.toSet()

        if (keys.isEmpty()) return@withContext commit

        // Requests run one after another, each a blocking call.
        val issues = keys.mapNotNull {
            try {
                fetchIssue(it)
            } catch (e: Throwable) {
                logger.info { "Failed to fetch issue $it from YouTrack: ${e.message}" }
                null
            }
        }

        if (issues.isEmpty()) return@withContext commit

        val builder = StringBuilder(commitMessage.trimEnd())
        for (issue in issues) {
            if (!issue.summary.isNullOrBlank()) {
                builder.append(": ").append(issue.summary.trim())
            }

            val descr = issue.description?.trim().orEmpty()
            if (descr.isNotEmpty()) {
                val max = 300
                // Only the description is capped. A 500-character description keeps its first 300
                // characters plus an ellipsis.
                val s = if (descr.length > max) descr.take(max) + "…" else descr
                // Every description line gets a two-space indent, so it sits under the subject
                // line.
                builder.append("\n  ").append(s.replace("\n", "\n  "))
            }
        }

        commit.copy(meta = commit.meta.copy(subject = builder.toString()))
    }

    private fun fetchIssue(idReadable: String): YouTrackIssue? {
        val fields = "idReadable,summary,description"
        val uri = URI.create("https://youtrack.jetbrains.com/api/issues/$idReadable?fields=$fields")

        val request = HttpRequest.newBuilder()
            .GET()
            .uri(uri)
            .header("Accept", "application/json")
            .apply { header("Authorization", "Bearer $youTrackToken") }
            .build()

        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())

        if (response.statusCode() !in 200..299) {
            logger.info { "YouTrack returned ${response.statusCode()} ${response.body()} for $idReadable" }
            return null
        }
        return try {
            json.decodeFromString<YouTrackIssue>(response.body())
        } catch (e: Throwable) {
            logger.warning { "Failed to parse YouTrack response for $idReadable: ${e.message}" }
            return null
        }
    }
}
