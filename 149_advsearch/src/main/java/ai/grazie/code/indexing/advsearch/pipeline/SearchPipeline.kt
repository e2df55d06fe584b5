/*
 * Runs search steps over candidate results, either all in sequence or one chosen by index. process
 * hands each step's results to the next step as currentCandidates and can append the step name,
 * query and elapsed milliseconds to a caller-supplied trace; processStep runs only the requested
 * step.
 */
package ai.grazie.code.indexing.advsearch.pipeline

import ai.grazie.code.indexing.model.search.PipelineSearchResult
import io.github.oshai.kotlinlogging.KotlinLogging

class SearchPipeline<T : PipelineSearchResult<T>>(
    val steps: List<SearchPipelineStep<T>>,
) {
    companion object {
        private val logger = KotlinLogging.logger {}
    }

    /**
     * Processes the input through the defined pipeline steps.
     *
     * @param input The input data for the pipeline steps.
     */
    suspend fun process(
        input: SearchPipelineStepInput<T>,
        trace: MutableList<SearchPipelineTrace>? = null,
    ): SearchPipelineStepOutput<T> {
        var currentObj = input
        steps.forEach { step ->
            val startTime = System.currentTimeMillis()
            val res = step(currentObj)
            logger.info {
                "Step ${step::class.java.simpleName} returned ${res.results.size} results for query ${currentObj.query} and topK ${currentObj.topK}"
            }
            trace?.add(
                SearchPipelineTrace(
                    name = step::class.java.simpleName,
                    value = currentObj.query,
                    extraInfo = mapOf("time" to (System.currentTimeMillis() - startTime)),
                )
            )
            // copy keeps query and topK, so only the candidate list changes between steps; with no
            // steps, the input's own candidates are returned, or an empty list if they are null.
            currentObj = currentObj.copy(currentCandidates = res.results)
        }
        return SearchPipelineStepOutput(
            results = currentObj.currentCandidates ?: listOf(),
            isFinalStep = true
        )
    }

    suspend fun processStep(
        input: SearchPipelineStepInput<T>,
        step: Int,
    ): SearchPipelineStepOutput<T> {
        // Negative or too-large indices fail here with a SearchPipelineException rather than an
        // index exception.
        if (step !in steps.indices) {
            throw SearchPipelineException("Invalid step index: $step, total steps: ${steps.size}")
        }
        val pipelineStep = steps[step]
        val res = pipelineStep.invoke(input)
        // if it's last step
        val isFinalStep = step == steps.size - 1
        // With three steps, only index 2 is final and is cut to input.topK; process never applies
        // this cut.
        val results = if (isFinalStep) res.results.take(input.topK) else res.results
        return SearchPipelineStepOutput(
            results = results,
            isFinalStep = isFinalStep
        )
    }
}
