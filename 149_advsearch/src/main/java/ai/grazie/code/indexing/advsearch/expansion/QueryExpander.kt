package ai.grazie.code.indexing.advsearch.expansion

import ai.grazie.code.indexing.model.search.PipelineSearchResult

/**
 * Implementations may require results; RefineExpander rejects a null list.
 */
interface QueryExpander<T: PipelineSearchResult<T>> {
    /**
     * Expand a query into one or more queries.
     * @param query The original query.
     * @param results Search results for the original query.
     */
    suspend fun expand(query: String, results: List<T>? = null): List<String>
}
