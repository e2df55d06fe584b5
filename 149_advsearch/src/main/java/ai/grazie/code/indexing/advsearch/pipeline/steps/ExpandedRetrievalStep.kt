package ai.grazie.code.indexing.advsearch.pipeline.steps

import ai.grazie.code.indexing.advsearch.expansion.QueryExpander
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStep
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepInput
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepOutput
import ai.grazie.code.indexing.model.search.PipelineSearchResult
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Private keeps this file's logger from clashing with RerankStep's same-named logger in this
 * package.
 */
private val logger: MPPLogger = LoggerFactory.create(ExpandedRetrievalStep::class)

/**
 * Expands the query and retrieves the candidates of every expanded query. After a retrieval ([afterRetrieval]) the
 * expander sees the current candidates, and they stay among the results. The lists are taken in turns, the best of
 * each first; an item found again keeps its first place. At most the config's candidate pool size (else topK) are
 * kept, unless [keepAll] leaves the cut to a later step.
 */
class ExpandedRetrievalStep<T : PipelineSearchResult<T>>(
    private val expander: QueryExpander<T>,
    private val afterRetrieval: Boolean,
    private val keepAll: Boolean = false,
    private val search: suspend (String) -> List<T>,
    private val resolveContent: (suspend (List<T>) -> List<T>)? = null,
) : SearchPipelineStep<T> {
    override suspend fun invoke(input: SearchPipelineStepInput<T>): SearchPipelineStepOutput<T> {
        val current = if (afterRetrieval) input.currentCandidates.orEmpty() else emptyList()
        val queries = expander.expand(input.query, if (afterRetrieval) current else null)
        val found = coroutineScope {
            queries.map { query -> async { search(query).let { resolveContent?.invoke(it) ?: it } } }.awaitAll()
        }
        val lists = listOf(current) + found
        // The same item found by several queries differs only in its score.
        val candidates = (0 until (lists.maxOfOrNull { it.size } ?: 0))
            .flatMap { rank -> lists.mapNotNull { it.getOrNull(rank) } }
            .distinctBy { it.withScore(0.0) }
        logger.info { "Query '${input.query}' expanded to ${queries.size} queries, ${candidates.size} candidates found" }
        return SearchPipelineStepOutput(
            if (keepAll) candidates else candidates.take(input.config.candidatesPoolSize ?: input.topK),
            false,
        )
    }
}
