/*
 * Reorders the current candidates with a reranker, optionally filling in their contents first. The
 * list passed on is the reranked one or, when the reranker returns null or throws RerankerError,
 * the content-resolved list in its original order. The output's second argument is always false.
 */
package ai.grazie.code.indexing.advsearch.pipeline.steps

import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStep
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepInput
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepOutput
import ai.grazie.code.indexing.advsearch.pipeline.StepException
import ai.grazie.code.indexing.advsearch.reranker.Reranker
import ai.grazie.code.indexing.advsearch.reranker.RerankerError
import ai.grazie.code.indexing.model.search.PipelineSearchResult
import io.github.oshai.kotlinlogging.KotlinLogging

class RerankStep<T : PipelineSearchResult<T>>(
    private val reranker: Reranker<T>,
    // optionally fills in the candidates' contents before reranking
    private val resolveContent: (suspend (List<T>) -> List<T>?)? = null,
) : SearchPipelineStep<T> {

    companion object {
        private val logger = KotlinLogging.logger { }
    }

    override suspend fun invoke(
        input: SearchPipelineStepInput<T>
    ): SearchPipelineStepOutput<T> {
        // Only a null list aborts the step; an empty list still goes through content resolution
        // and reranking.
        val candidates = input.currentCandidates
            ?: throw StepException("Reranking requires candidates to be present")

        // If no resolver is set or it returns null, the original candidates are used unchanged.
        val candidatesWithContents = resolveContent?.invoke(candidates) ?: candidates
        val rerankOut = try {
            reranker.rerank(input.query, candidatesWithContents) ?: candidatesWithContents
        } catch (e: RerankerError) {
            // Only RerankerError is caught and logged; any other exception from the reranker
            // propagates to the caller.
            logger.error { "Reranker error: $e" }
            candidatesWithContents
        }

        return SearchPipelineStepOutput(
            rerankOut,
            false
        )
    }
}
