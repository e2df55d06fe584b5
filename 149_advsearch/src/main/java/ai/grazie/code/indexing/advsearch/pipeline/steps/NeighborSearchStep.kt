package ai.grazie.code.indexing.advsearch.pipeline.steps

import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStep
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepInput
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepOutput
import ai.grazie.code.indexing.model.search.PipelineSearchResult

/**
 * Retrieves the nearest neighbours of the query; candidates already in the input that the search did not
 * find follow its results. At most the config's candidate pool size (else topK) are kept.
 */
class NeighborSearchStep<T : PipelineSearchResult<T>>(
    private val search: suspend (String) -> List<T>,
    private val resolveContent: (suspend (List<T>) -> List<T>)? = null,
) : SearchPipelineStep<T> {
    override suspend fun invoke(input: SearchPipelineStepInput<T>): SearchPipelineStepOutput<T> {
        val found = search(input.query)
        val candidates = (found + input.currentCandidates.orEmpty().filter { it !in found })
            .take(input.config.candidatesPoolSize ?: input.topK)
        return SearchPipelineStepOutput(resolveContent?.invoke(candidates) ?: candidates, false)
    }
}
