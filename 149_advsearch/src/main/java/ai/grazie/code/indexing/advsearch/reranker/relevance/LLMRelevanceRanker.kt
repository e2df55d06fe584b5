/*
 * Reranks search results by asking an LLM scorer, concurrently, how relevant each candidate is to
 * the query. The results are then sorted by that score, and the new score is written back into
 * each result. A candidate with no content, or whose scoring returns null, keeps its existing
 * score.
 */
package ai.grazie.code.indexing.advsearch.reranker.relevance

import ai.grazie.code.indexing.advsearch.reranker.Reranker
import ai.grazie.code.indexing.model.search.PipelineSearchResult
import ai.grazie.code.indexing.provider.LLMExecutor
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class LLMRelevanceRanker<T : PipelineSearchResult<T>> internal constructor(
    private val scorer: LLMRelevanceScorer,
) : Reranker<T> {
    companion object {
        /**
         * Builds a ranker whose scorer uses the three-grade relevance prompt with normalizeBy set
         * to 3.0.
         */
        fun <T : PipelineSearchResult<T>> create(
            llm: LLMExecutor,
        ): LLMRelevanceRanker<T> = LLMRelevanceRanker(
            scorer = LLMRelevanceScorer(
                llm = llm,
                prompt = RELEVANCE_PROMPT_3_GRADES,
                normalizeBy = 3.0,
            )
        )
    }

    override suspend fun rerank(
        query: String,
        candidates: List<T>,
    ): List<T> = coroutineScope {
        // Each candidate is scored in its own async inside coroutineScope, so a failure cancels
        // the rest. awaitAll returns scores in input order, which lets zip pair each one with its
        // candidate.
        val scores = candidates.map { candidate ->
            async {
                scorer.scoreRelevance(query, candidate.content ?: return@async candidate.score) ?: candidate.score
            }
        }.awaitAll()

        candidates
            .zip(scores)
            .sortedWith(
                compareByDescending<Pair<T, Double>> { it.second }
                    .thenByDescending { it.first.score },
            )
            .map { it.first.withScore(score = it.second) }
    }
}
