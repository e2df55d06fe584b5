package ai.grazie.code.indexing.advsearch.expansion

import ai.grazie.code.indexing.model.search.PipelineSearchResult
import ai.grazie.code.indexing.provider.LLMExecutor
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.llm.profile.GoogleProfileIDs
import ai.grazie.model.llm.profile.LLMProfileID
import io.github.oshai.kotlinlogging.KotlinLogging

class HydeExpander<T : PipelineSearchResult<T>>(
    private val llm: LLMExecutor,
    private val profile: LLMProfileID = GoogleProfileIDs.Chat.geminiFlashLite2_5,
) : QueryExpander<T> {
    companion object {
        private val logger = KotlinLogging.logger {}
    }

    override suspend fun expand(query: String, results: List<T>?): List<String> {
        return try {
            // The answer is capped at 2000 characters and returned as a single query. Results are
            // not used here.
            val hypotheticalAnswer = llm.answer(HYDE_USER_TEMPLATE, query).take(2000)
            listOf(hypotheticalAnswer)
        } catch (e: HTTPStatusException.TooManyRequests) {
            // Rate limits propagate, while other errors give an empty list, so a composite still
            // gets the other expanders' queries.
            throw e
        } catch (e: Exception) {
            logger.error(e) { "Failed to expand query: $query" }
            emptyList()
        }
    }
}
