/*
 * Asks the LLM to rephrase a query, or to split it into sub-questions, for retrieval. The
 * decomposition prompt is filled from a DecomposerSample holding the query and count. The reply is
 * treated as one query per line.
 */
package ai.grazie.code.indexing.advsearch.expansion

import ai.grazie.code.indexing.model.search.PipelineSearchResult
import ai.grazie.code.indexing.provider.LLMExecutor
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.coroutines.cancellation.CancellationException

class DecomposerExpander<T : PipelineSearchResult<T>>(
    private val llm: LLMExecutor,
    private val count: Int,
) : QueryExpander<T> {
    companion object {
        private val logger = KotlinLogging.logger {}
    }

    override suspend fun expand(query: String, results: List<T>?): List<String> {
        return try {
            val response = llm.answer(EXPANSION_DECOMPOSITION_TEMPLATE, DecomposerSample(query = query, count = count))
            // Blank lines are dropped before the cap, so they never use up the count. For example,
            // with count 2 the reply "a\n\nb\nc" gives [a, b]. A reply with fewer lines than count
            // just gives fewer queries.
            response.split("\n")
                .filter { it.isNotBlank() }
                .take(count)
        } catch (e: HTTPStatusException.TooManyRequests) {
            // Rate-limit errors and cancellation are rethrown so the caller sees them. Any other
            // failure is logged and gives no expansions.
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error(e) { "Failed to expand query: $query" }
            emptyList()
        }
    }
}
