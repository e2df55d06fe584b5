package ai.grazie.code.indexing.model.client

import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.search.IndexedRepository
import ai.grazie.code.indexing.model.search.SearchContext
import ai.grazie.code.indexing.model.search.SearchFilter
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchResponse
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext

/**
 * Searches the latest completed snapshot of a repository. A search runs in steps: each step after the
 * first gets the previous step's results as [candidates], until the response is finished.
 */
interface StableSearchClient {
    suspend fun search(
        index: IndexAlias,
        query: String,
        repository: String,
        top: Int,
        minScore: Double,
        filter: String?,
        logAllowed: Boolean,
        pipelineConfig: SearchPipelineConfig,
        step: Int,
        candidates: List<SearchResultWithContent>?,
        extraFilters: SearchFilter?,
        context: SearchContext?,
    ): SearchResponse

    suspend fun getRepositories(index: IndexAlias, repos: IterablePage<String>, query: String?): IterableWithNext<IndexedRepository>?
}
