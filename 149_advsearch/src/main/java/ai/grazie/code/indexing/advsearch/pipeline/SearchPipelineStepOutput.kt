/*
 * A step's result list, plus a flag saying whether that step is final.
 */
package ai.grazie.code.indexing.advsearch.pipeline

import ai.grazie.code.indexing.model.search.PipelineSearchResult

data class SearchPipelineStepOutput<T : PipelineSearchResult<T>>(
    val results: List<T>,
    val isFinalStep: Boolean,
)
