/*
 * Builds snippet text for search results from one GitHub repository at a fixed ref. Content
 * already held in the preloaded list is preferred; otherwise the whole file is downloaded and the
 * result's offset range is cut out of it. readSnippetContents starts one coroutine per result.
 * Each one falls back in turn through the cached entry, retryOnNull over resolveCodeSnippet, and
 * finally a null-content entry that still carries the blob URL. resolveCodeSnippet reports a
 * failed fetch by returning null so that retryOnNull can try again.
 */
package ai.grazie.code.indexing.advsearch.snippets

import ai.grazie.code.indexing.advsearch.retryOnNull
import ai.grazie.code.indexing.ext.clients.github.GithubClient
import ai.grazie.code.indexing.model.length
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class GithubSnippetProvider(
    private val client: GithubClient,
    private val owner: String,
    private val repo: String,
    private val ref: String,
    private val contents: List<SearchResultWithContent>
) : SnippetProvider {
    companion object {
        private val logger = KotlinLogging.logger {}
        /**
         * Passed to retryOnNull and repeated in the final error log.
         */
        private const val MAX_FETCH_ATTEMPTS = 3
    }

    override suspend fun readSnippetContents(results: List<SearchResultWithType>): List<SearchResultWithContent> {
        // coroutineScope returns only after every child finishes; if one child throws, its
        // siblings are cancelled and the exception propagates to the caller.
        return coroutineScope {
            val deferreds = results.map { result ->
                async {
                    val sourceUrl = githubBlobUrl(owner, repo, result.sourcePosition.relativePath, ref)
                    // Prefer already known content, otherwise fetch it from GitHub with retries
                    contents.firstOrNull { it.result.sourcePosition == result.sourcePosition }
                        ?: retryOnNull(MAX_FETCH_ATTEMPTS) { resolveCodeSnippet(result, sourceUrl) }
                        ?: SearchResultWithContent(result, null, sourceUrl).also {
                            logger.error { "Failed to fetch content for repo=$repo, ref=$ref, ${result.sourcePosition} after $MAX_FETCH_ATTEMPTS attempts" }
                        }
                }
            }

            // awaitAll returns values in the order of the deferreds, so the output lines up
            // position by position with the input results.
            deferreds.awaitAll()
        }
    }

    // Returns null when fetching failed, so that the caller may retry
    private suspend fun resolveCodeSnippet(result: SearchResultWithType, sourceUrl: String): SearchResultWithContent? {
        val sourcePosition = result.sourcePosition
        // A zero-length range needs no download and returns a non-null entry, so it is never
        // retried and never logged as a failure.
        if (sourcePosition.length() == 0) {
            return SearchResultWithContent(result, null, sourceUrl)
        }
        return try {
            val content = client.getFileContent(owner, repo, sourcePosition.relativePath, ref)
            val snippet = content.safeSubstring(
                sourcePosition.startOffset.toInt(),
                sourcePosition.endOffset.toInt()
            )
            SearchResultWithContent(result, snippet, sourceUrl)
        } catch (e: Exception) {
            logger.warn(e) { "Failed to fetch content for repo=$repo, ref=$ref, ${result.sourcePosition}, will retry" }
            null
        }
    }
}
