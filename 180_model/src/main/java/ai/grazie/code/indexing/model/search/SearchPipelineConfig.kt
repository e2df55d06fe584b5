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
    NEIGHBOR_SEARCH_MERGE,
}

/**
 * @param candidatesPoolSize how many candidates the first step retrieves; null takes the requested count
 */
@Serializable
data class SearchPipelineConfig(
    val pipeline: SearchPipelineType,
    val candidatesPoolSize: Int? = null,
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
