/*
 * Maps each RerankerConfig value to a Reranker, built from the LLM executor passed per call or
 * from the ranking provider held since construction. When the dependency a mode needs is null, get
 * returns null instead of throwing.
 */
package ai.grazie.code.indexing.advsearch.reranker

import ai.grazie.code.indexing.advsearch.reranker.joint.JointRanker
import ai.grazie.code.indexing.advsearch.reranker.joint.ListwiseRanker
import ai.grazie.code.indexing.advsearch.reranker.joint.WinrateEstimator
import ai.grazie.code.indexing.advsearch.reranker.relevance.LLMRelevanceRanker
import ai.grazie.code.indexing.advsearch.reranker.relevance.Qwen3Ranker
import ai.grazie.code.indexing.model.rerank.RankingProvider
import ai.grazie.code.indexing.model.search.PipelineSearchResult
import ai.grazie.code.indexing.model.search.RerankerConfig
import ai.grazie.code.indexing.provider.LLMExecutor

class RerankerFactory(private val rankingProvider: RankingProvider? = null) {
    fun <T : PipelineSearchResult<T>> get(config: RerankerConfig, llm: LLMExecutor?): Reranker<T>? {
        return when (config) {
            RerankerConfig.POINTWISE_RELEVANCE -> llm?.let { LLMRelevanceRanker.create(it) }
            RerankerConfig.JOINT -> llm?.let {
                // Joint mode gives the LLM only to ListwiseRanker, pairing it with a
                // WinrateEstimator.
                JointRanker(ListwiseRanker(it), WinrateEstimator(), balanceItemOccurrence = true)
            }
            // Only this mode uses rankingProvider; the llm argument is ignored here.
            RerankerConfig.POINTWISE_QWEN -> rankingProvider?.let { Qwen3Ranker(it) }
        }
    }
}
