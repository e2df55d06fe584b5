/*
 * One pipeline stage: a suspending call that maps a step input to a step output.
 */
package ai.grazie.code.indexing.advsearch.pipeline

import ai.grazie.code.indexing.model.search.PipelineSearchResult

interface SearchPipelineStep<T : PipelineSearchResult<T>> {
    suspend operator fun invoke(
        input: SearchPipelineStepInput<T>,
    ): SearchPipelineStepOutput<T>
}
