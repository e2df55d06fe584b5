package ai.grazie.code.indexing.advsearch.reranker.joint

import ai.grazie.code.indexing.advsearch.reranker.Reranker
import ai.grazie.code.indexing.advsearch.reranker.RerankerError
import ai.grazie.code.indexing.advsearch.retryOnNull
import ai.grazie.code.indexing.model.search.PipelineSearchResult
import ai.grazie.code.indexing.provider.LLMExecutor
import ai.grazie.code.indexing.provider.Prompt
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Listwise reranker implementation.
 */
class ListwiseRanker<T : PipelineSearchResult<T>>(
    private val llm: LLMExecutor,
    private val prompt: Prompt<RetrievedItems<T>> = createListwisePrompt()
) : Reranker<T> {
    override suspend fun rerank(query: String, candidates: List<T>): List<T> {
        // A null result means an unparseable or out-of-range answer; if retryOnNull still ends
        // with null, the whole rerank fails with RerankerError.
        val indices = retryOnNull { llmCallAndParse(query, candidates) } ?: throw RerankerError()

        // Convert ids to scores in a way that the first has the highest,
        // e.g. 1.0, 0.5, 0.33, 0.25, ...
        val scores = MutableList(candidates.size) { 0.0 }
        // Ids are 1-based, hence i - 1. Unlisted candidates keep 0.0 and sort last in their
        // original order. Example: [3, 1] over three candidates gives [0.5, 0.0, 1.0].
        indices.distinct().forEachIndexed { index, i ->
            scores[i - 1] = 1.0 / (index + 1)
        }

        // Map the original document objects to their respective scores
        return candidates
            .mapIndexed { index, item -> item.withScore(scores[index]) }
            .sortedByDescending { it.score }
    }

    /**
     * Calls LLM to get the final ranking, and parses the LLM response.
     * The returned indices start from 1!
     */
    private suspend fun llmCallAndParse(query: String, candidates: List<T>): List<Int>? {
        val response = llm.answer(
            prompt = this.prompt,
            data = RetrievedItems(query, candidates)
        ).trim().trim('"')

        // The marker alone means nothing is relevant: all scores stay 0.0 and the input order is
        // kept.
        if (response.lowercase() == NO_RELEVANT_SNIPPETS_FOUND.lowercase()) {
            return emptyList()
        }

        // Drops a trailing marker after the ids, e.g. "2 1 no relevant snippets found" becomes "2
        // 1". Without the marker the string is kept whole.
        val formattedResponse = response.lowercase()
            .substringBeforeLast(NO_RELEVANT_SNIPPETS_FOUND.lowercase())
            .trim()

        // A single non-integer token fails the whole parse. This includes the empty token from a
        // double space or an empty reply.
        val indices: List<Int>? = runCatching {
            formattedResponse
                .split(" ")
                .map { it.toInt() }
        }.getOrNull()
        if (indices == null) {
            // Sometimes LLM just fail to generate results in the correct format.
            logger.info { "Failed to parse reranker response: $formattedResponse" }
            return null
        }

        // Out-of-range ids would index past scores in rerank, so they are rejected here.
        return if (indices.all { 1 <= it && it <= candidates.size }) {
            indices
        } else {
            // Sometimes LLM generates incorrect indices.
            logger.info { "Invalid indices: $indices for the ${candidates.size} snippets" }
            null
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
