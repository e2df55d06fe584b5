package ai.grazie.code.indexing.advsearch.pipeline.steps

import ai.grazie.code.indexing.advsearch.merge.mergeByKey
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStep
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepInput
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepOutput
import ai.grazie.code.indexing.model.search.PipelineSearchResult

/** Diversifies the candidates by their grouping key (the path), keeping at most [topK] when given. */
class MergeStep<T : PipelineSearchResult<T>>(private val topK: Int? = null) : SearchPipelineStep<T> {
    override suspend fun invoke(input: SearchPipelineStepInput<T>): SearchPipelineStepOutput<T> =
        SearchPipelineStepOutput(mergeByKey(input.currentCandidates.orEmpty(), topK), false)
}
