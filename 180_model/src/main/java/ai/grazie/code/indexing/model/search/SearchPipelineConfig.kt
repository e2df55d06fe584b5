package ai.grazie.code.indexing.model.search

import kotlinx.serialization.Serializable

/** The steps a search runs after retrieving candidates. */
@Serializable
enum class SearchPipelineType {
    BRUTE_FORCE_SEARCH,
    RETRIEVE_RERANK,
    RETRIEVE_RERANK_MERGE,
    RETRIEVE_EXPAND_RERANK,
    RETRIEVE_EXPAND_RERANK_DIVERSIFIED,
    EXPAND_RETRIEVE_RERANK,
    NEIGHBOR_SEARCH,
    NEIGHBOR_SEARCH_MERGE;

    /** The expansion of the pipelines that expand the query: refining by the found snippets after a retrieval, else a hypothetical answer and sub-queries. */
    fun defaultExpansionConfig(): ExpansionConfig? = when (this) {
        RETRIEVE_EXPAND_RERANK, RETRIEVE_EXPAND_RERANK_DIVERSIFIED -> ExpansionConfig.REFINE_EXPANSION
        EXPAND_RETRIEVE_RERANK -> ExpansionConfig.HYDE_DECOMPOSE
        else -> null
    }

    /** The reranker of the pipelines that rerank: the LLM's relevance grade of each candidate. */
    fun defaultReranker(): RerankerConfig? = when (this) {
        BRUTE_FORCE_SEARCH, NEIGHBOR_SEARCH, NEIGHBOR_SEARCH_MERGE -> null
        else -> RerankerConfig.POINTWISE_RELEVANCE
    }
}

/** How candidates are reranked: an LLM grade per candidate, an LLM ordering of buckets of candidates, or a ranking model. */
@Serializable
enum class RerankerConfig { POINTWISE_RELEVANCE, JOINT, POINTWISE_QWEN }

/** How a query is expanded: a hypothetical answer with sub-queries, or queries refined by the snippets found first. */
@Serializable
enum class ExpansionConfig { HYDE_DECOMPOSE, REFINE_EXPANSION }

/**
 * @param candidatesPoolSize how many candidates the first step retrieves; null takes the requested count
 * @param customReranker the reranker instead of the pipeline's default one
 * @param customQueryExpansion the query expansion instead of the pipeline's default one
 */
@Serializable
data class SearchPipelineConfig(
    val pipeline: SearchPipelineType,
    val candidatesPoolSize: Int? = null,
    val customReranker: RerankerConfig? = null,
    val customQueryExpansion: ExpansionConfig? = null,
) {
    companion object {
        val searchOnly = SearchPipelineConfig(SearchPipelineType.BRUTE_FORCE_SEARCH)
    }
}

/** The answer to one step of a search. */
@Serializable
data class SearchResponse(
    val results: List<SearchResultWithContent>?,
    val isFinished: Boolean,
    val indexDescriptor: String? = null,
    val revision: String? = null,
    val timings: Map<String, Long> = emptyMap(),
)
