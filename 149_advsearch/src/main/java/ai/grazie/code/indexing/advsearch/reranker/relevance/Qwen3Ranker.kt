/*
 * Reranks search results by sending the query and each candidate's text to a RankingProvider, then
 * orders the candidates by the scores it returns. PREFIX opens the system and user chat turns.
 * SUFFIX, added to every candidate, closes the user turn and opens an assistant turn with an empty
 * think block. rerank checks content first, builds the request, and maps each returned score back
 * to its candidate by index.
 */
package ai.grazie.code.indexing.advsearch.reranker.relevance

import ai.grazie.code.indexing.advsearch.reranker.Reranker
import ai.grazie.code.indexing.advsearch.reranker.RerankerError
import ai.grazie.code.indexing.model.rerank.RankingProvider
import ai.grazie.code.indexing.model.rerank.RankingRequest
import ai.grazie.code.indexing.model.search.PipelineSearchResult
import io.github.oshai.kotlinlogging.KotlinLogging

class Qwen3Ranker<T : PipelineSearchResult<T>>(private val rankingProvider: RankingProvider) : Reranker<T> {
    companion object {
        private val INSTRUCTION: String =
            "Given a code search query, retrieve relevant snippets from the project that answer the query"

        private val PREFIX: String =
            "<|im_start|>system\nJudge whether the Document meets the requirements based on the Query and the Instruct provided. Note that the answer can only be \"yes\" or \"no\".<|im_end|>\n<|im_start|>user\n"

        private val SUFFIX: String =
            "<|im_end|>\n<|im_start|>assistant\n<think>\n\n</think>\n\n"

        private val logger = KotlinLogging.logger {}
    }

    override suspend fun rerank(query: String, candidates: List<T>): List<T> {
        val withoutContent = candidates.count { it.content == null }
        // If even one candidate has no content, the whole list comes back unchanged, in its
        // original order and with its retrieval scores.
        if (withoutContent > 0) {
            logger.warn { "Rerank skipped: $withoutContent/${candidates.size} candidates have no content for query '$query'; returning candidates with raw retrieval scores" }
            return candidates
        }
        logger.info { "Reranking ${candidates.size} candidates for query '$query'" }
        val contents = candidates.map { candidate ->
            "<Document>: File: ${candidate.groupingKey}\n---\n${candidate.content}${SUFFIX}"
        }
        val request = RankingRequest(
            query = PREFIX + "<Instruct>: $INSTRUCTION\n<Query>: $query\n",
            candidates = contents
        )
        val response = try {
            rankingProvider.rerank(request)
        } catch (e: Exception) {
            // Any provider failure surfaces as a RerankerError that carries only the exception
            // text.
            throw RerankerError(e.toString())
        }
        // Each scored.index must fall within candidates. Candidates with no entry in scores are
        // left out, and the result is sorted highest score first.
        return response.scores
            .map { scored -> candidates[scored.index].withScore(scored.relevanceScore) }
            .sortedByDescending { it.score }
    }
}
