/*
 * Asks an LLM to grade how well a code snippet answers a query and turns the reply into a number.
 * scoreRelevance packs the pair into a RetrievedItem for the prompt, parses the trimmed reply as a
 * Double and divides it by normalizeBy. Call failures other than rate limiting and cancellation,
 * and unparsable replies, become null inside a retryOnNull block bounded by maxAttempts.
 */
package ai.grazie.code.indexing.advsearch.reranker.relevance

import ai.grazie.code.indexing.advsearch.retryOnNull
import ai.grazie.code.indexing.provider.LLMExecutor
import ai.grazie.code.indexing.provider.Prompt
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.coroutines.cancellation.CancellationException

/**
 * LLM based relevance snippet scorer with given prompt; scores are divided by normalizeBy.
 */
class LLMRelevanceScorer(
    private val llm: LLMExecutor,
    private val prompt: Prompt<RetrievedItem>,
    private val normalizeBy: Double,
) {
    private val maxAttempts = 3

    suspend fun scoreRelevance(query: String, snippet: String): Double? =
        retryOnNull(maxAttempts = maxAttempts) {
            val response = try {
                llm
                    .answer(
                        prompt = prompt,
                        data = RetrievedItem(query, snippet),
                        maxTokens = 2L
                    )
            } catch (e: HTTPStatusException.TooManyRequests) {
                // rate limiting is propagated instead of being treated as a failed score
                throw e
            } catch (e: CancellationException) {
                // Cancellation must escape so the coroutine stops instead of being logged and
                // turned into a null score.
                throw e
            } catch (e: Exception) {
                logger.warn(e) { "Failed to score relevance for query $query and snippet $snippet" }
                null
            }
            // Example: a reply of " 2\n" trims to 2.0, and with normalizeBy 3.0 becomes about
            // 0.667; a reply such as "two" gives null.
            response
                ?.trim()
                ?.toDoubleOrNull()
                ?.let { it / normalizeBy }
        }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
