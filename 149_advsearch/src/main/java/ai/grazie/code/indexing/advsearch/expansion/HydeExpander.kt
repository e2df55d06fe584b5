/*
 * Makes one extra search query by having the LLM write a hypothetical code snippet that answers
 * the question. The HYDE_USER_TEMPLATE prompt takes the raw query string as its receiver and puts
 * it between the instructions and "Answer:". The generated text, not the query, is then searched,
 * so it can match code whose wording differs from the question.
 */
package ai.grazie.code.indexing.advsearch.expansion

import ai.grazie.code.indexing.model.search.PipelineSearchResult
import ai.grazie.code.indexing.provider.LLMExecutor
import ai.grazie.code.indexing.provider.Prompt
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.llm.profile.GoogleProfileIDs
import ai.grazie.model.llm.profile.LLMProfileID
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.coroutines.cancellation.CancellationException

class HydeExpander<T : PipelineSearchResult<T>>(
    private val llm: LLMExecutor,
    private val profile: LLMProfileID = GoogleProfileIDs.Chat.geminiFlashLite2_5,
) : QueryExpander<T> {
    companion object {
        private val logger = KotlinLogging.logger {}
    }

    override suspend fun expand(query: String, results: List<T>?): List<String> {
        return try {
            // take(2000) keeps at most the first 2000 characters, so a 5000-character reply
            // becomes 2000 characters and shorter replies pass unchanged.
            val hypotheticalAnswer = llm.answer(HYDE_USER_TEMPLATE, query).take(2000)
            // A success always yields a one-element list, so inside a composite this expander adds
            // exactly one query, even when the reply is empty.
            listOf(hypotheticalAnswer)
        } catch (e: HTTPStatusException.TooManyRequests) {
            // Rate limits and cancellation propagate, while other errors give an empty list, so a
            // composite still gets the other expanders' queries.
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The query is written into the error log text, so whatever the user typed ends up in
            // the logs.
            logger.error(e) { "Failed to expand query: $query" }
            emptyList()
        }
    }
}

// Asks the model for a hypothetical code snippet that answers the query
internal val HYDE_USER_TEMPLATE: Prompt<String> =
    Prompt {
        """
You are hypothetical answer generation engine. Always provide answer even if you are not sure about it.

Please provide the snippet from the codebase that answers the following question.
Try to include as many key details as possible.
It can be either a function, a class, or more than one of these. It should be roughly 10-20 lines of code.

$this

Answer:
"""
    }
