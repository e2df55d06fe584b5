/*
 * Contract for suspending reorderers of a query's candidate pipeline search results.
 */
package ai.grazie.code.indexing.advsearch.reranker

import ai.grazie.code.indexing.model.search.PipelineSearchResult

interface Reranker<T : PipelineSearchResult<T>> {
    suspend fun rerank(query: String, candidates: List<T>): List<T>?
}
