package ai.grazie.code.indexing.advsearch.pipeline

import ai.grazie.code.indexing.model.search.PipelineSearchResult
import ai.grazie.code.indexing.model.search.SearchPipelineConfig

/** What a step works on: the query, how many results are wanted, the pipeline config and the candidates so far. */
data class SearchPipelineStepInput<T : PipelineSearchResult<T>>(
    val query: String,
    val topK: Int,
    val config: SearchPipelineConfig,
    val currentCandidates: List<T>? = null,
)
