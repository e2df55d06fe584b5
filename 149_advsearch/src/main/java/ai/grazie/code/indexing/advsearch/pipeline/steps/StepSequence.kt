/*
 * Runs steps in order, passing each one the input with currentCandidates replaced by the previous
 * step's results, and returns the last step's output.
 */
package ai.grazie.code.indexing.advsearch.pipeline.steps

import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStep
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepInput
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepOutput
import ai.grazie.code.indexing.model.search.PipelineSearchResult

class StepSequence<T : PipelineSearchResult<T>>(
    vararg val steps: SearchPipelineStep<T>,
) : SearchPipelineStep<T> {

    override suspend fun invoke(
        input: SearchPipelineStepInput<T>
    ): SearchPipelineStepOutput<T> {
        var stepInput = input
        val results = ArrayList<SearchPipelineStepOutput<T>>(steps.size)
        for (step in steps) {
            val stepOut = step(stepInput)
            // copy keeps every other field of the original input, so later steps see the same
            // query.
            stepInput = stepInput.copy(currentCandidates = stepOut.results)
            results.add(stepOut)
        }
        // With no steps, last() throws NoSuchElementException.
        return results.last()
    }
}
