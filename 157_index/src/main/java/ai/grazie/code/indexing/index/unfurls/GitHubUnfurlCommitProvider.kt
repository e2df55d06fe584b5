/*
 * Enriches a commit's subject with the titles and bodies of the GitHub issues or pull requests it
 * references. unfurlCommitMessage drives the flow: extractGitHubReferences parses references with
 * githubRefRegex, and fetchIssueOrPR loads each one from the GitHub REST issues endpoint with HTTP
 * backoff. Failed or null fetches are dropped, and the rest are composed into a new subject. Two
 * counters in the shared stats record how many references were found and how many were fetched.
 * The commit is returned unchanged when no reference is found or none could be fetched.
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
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Enriches a commit message by unfurling GitHub issue/PR references (#123, owner/repo#123)
 * with the content of those issues or pull requests.
 *
 * Uses the GitHub API to fetch issue/PR details.
 */
class GitHubUnfurlCommitProvider(
    private val githubToken: String?
) : UnfurlCommitProvider {

    private val logger: KLogger = KotlinLogging.logger("GitHubUnfurlCommitProvider")

    /**
     * Regex pattern to match GitHub references in commit messages:
     * - #123 (issue/PR in same repo)
     * - owner/repo#123 (issue/PR in specific repo and owner)
     *
     * Also matches keywords like "close", "fixes", "resolves" followed by issue references
     */
    private val githubRefRegex = Regex(
        """(?:(?:close[sd]?|fix(?:e[sd])?|resolve[sd]?)\s+)?(?:([a-zA-Z0-9._-]+)/([a-zA-Z0-9._-]+)#(\d+)|(?<![a-zA-Z0-9])#(\d+))""",
        RegexOption.IGNORE_CASE
    )

    private val httpClient = GrazieKtorHTTPClient.default

    /**
     * Lets responses carrying fields that GitHubIssue does not declare decode without failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun unfurlCommitMessage(commit: EmbGitCommit, repo: String, stats: CommitIndexingStats): EmbGitCommit {
        // Runs on the IO dispatcher because each reference triggers a network request.
        return withContext(Dispatchers.IO) {
            val commitMessage = commit.meta.subject
            // Split "owner/repo" into default owner and repository
            val defaultOwner = repo.substringBefore("/")
            val defaultRepo = repo.substringAfter("/")

            // A set, so "#5 ... fixes #5" produces one reference and one request.
            val references = extractGitHubReferences(commitMessage, defaultOwner, defaultRepo)
            if (references.isEmpty()) {
                return@withContext commit
            }
            logger.info { "Found ${references.size} potential references in commit message $commitMessage" }
            // Counts distinct references, not raw regex matches.
            stats.githubUnfurlsFound.addAndGet(references.size)

            // Fetch issue/PR details for each reference
            val enrichedData = references.mapNotNull { ref ->
                runCatching {
                    fetchIssueOrPR(ref)
                }.onFailure { e ->
                    logger.info { "Failed to fetch GitHub ${ref.owner}/${ref.repo}#${ref.number}: ${e.message}" }
                }.getOrNull()
            }
            if (enrichedData.isEmpty()) {
                return@withContext commit
            }
            stats.githubUnfurlsProcessed.addAndGet(enrichedData.size)

            // Build enriched commit message: titles after the subject, bodies indented below
            val mutatedMessage = buildString {
                // Trimming keeps the ": " separator directly after the subject text.
                append(commitMessage.trimEnd())
                var hasAppendedTitle = false

                for (issue in enrichedData) {
                    val issueTitle = issue.title?.trim().orEmpty()

                    // Skip issues whose title just repeats the commit message
                    if (issueTitle.isNotEmpty() &&
                        commitMessage.trim().equals(issueTitle, ignoreCase = true)
                    ) {
                        continue
                    }

                    // An issue with a blank title still contributes its body below.
                    if (!issue.title.isNullOrBlank()) {
                        if (!hasAppendedTitle) {
                            append(": ")
                            hasAppendedTitle = true
                        } else {
                            append(", ")
                        }
                        append(issue.title.trim())
                    }
                    val body = issue.body?.trim().orEmpty()
                    if (body.isNotEmpty()) {
                        // A 450-character body becomes its first 300 characters plus "…"; a
                        // 200-character body is kept whole.
                        val maxLength = 300
                        val suffix = if (body.length > maxLength) {
                            body.take(maxLength) + "…"
                        } else {
                            body
                        }
                        // Each body line is indented two spaces, so bodies read as nested under
                        // the one-line subject.
                        append("\n  ")
                        append(suffix.replace("\n", "\n  "))
                    }
                }
            }
            // Only the subject changes; the rest of the commit and its meta is copied as is.
            return@withContext commit.copy(meta = commit.meta.copy(subject = mutatedMessage))
        }
    }

    internal fun extractGitHubReferences(
        commitMessage: String,
        defaultOwner: String,
        defaultRepo: String
    ): Set<GitHubRef> {
        val references = mutableSetOf<GitHubRef>()
        // Groups 1–3 hold owner, repo and number for the qualified form, group 4 the number for a
        // bare "#N". The lookbehind keeps "abc#12" from matching, and a leading keyword such as
        // "fixes" is consumed without being captured.
        githubRefRegex.findAll(commitMessage).forEach { match ->
            val groups = match.groupValues
            if (groups[1].isNotBlank()) {
                // owner/repo#123 format
                val owner = groups[1]
                val repo = groups[2]
                // Numbers too large for Int, such as 99999999999, make toIntOrNull return null and
                // the match is skipped.
                val num = groups[3].toIntOrNull() ?: return@forEach
                references.add(GitHubRef(owner, repo, num))
            } else {
                // #123 format (use default owner/repo)
                val num = groups[4].toIntOrNull() ?: return@forEach
                references.add(GitHubRef(defaultOwner, defaultRepo, num))
            }
        }
        return references
    }

    private suspend fun fetchIssueOrPR(ref: GitHubRef): GitHubIssue? {
        // GitHub serves both issues and pull requests from this issues endpoint, so one request
        // shape covers both.
        val url = "https://api.github.com/repos/${ref.owner}/${ref.repo}/issues/${ref.number}"

        val headers = HeaderCollection().apply {
            add("Accept", "application/vnd.github.v3+json")
            add("User-Agent", "GitHubUnfurlCommitProvider")
            // Without a token the request is sent unauthenticated.
            if (githubToken != null) {
                add("Authorization", "Bearer $githubToken")
            }
        }
        val requestOptions = RequestOptions(headers)

        return runCatching {
            httpClient.withHttpBackoff(logger) {
                val response = get(url, requestOptions)
                // Missing content becomes an empty string, which fails decoding and is then caught
                // below, ending as null.
                val body = response.content ?: ""
                json.decodeFromString<GitHubIssue>(body)
            }
        }.onFailure { e ->
            logger.info { "Failed to fetch GitHub ${ref.owner}/${ref.repo}#${ref.number}: ${e.message}" }
        }.getOrNull()
    }
}
