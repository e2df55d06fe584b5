/*
 * Builds a SearchPipeline as an ordered list of steps chosen by the configured SearchPipelineType.
 * The expander and reranker configs come from the custom values in SearchPipelineConfig, or else
 * from the pipeline type's defaults. A missing config, or a reranker the factory cannot build,
 * throws SearchPipelineException while the pipeline is being assembled. The same search lambda
 * goes to every NeighborSearchStep and ExpandedRetrievalStep, and the same resolveContent goes to
 * those steps and to every RerankStep.
 */
package ai.grazie.code.indexing.advsearch.pipeline

import ai.grazie.code.indexing.advsearch.expansion.ExpanderFactory
import ai.grazie.code.indexing.advsearch.pipeline.steps.ExpandedRetrievalStep
import ai.grazie.code.indexing.advsearch.pipeline.steps.MergeStep
import ai.grazie.code.indexing.advsearch.pipeline.steps.NeighborSearchStep
import ai.grazie.code.indexing.advsearch.pipeline.steps.RerankStep
import ai.grazie.code.indexing.advsearch.pipeline.steps.StepSequence
import ai.grazie.code.indexing.advsearch.reranker.RerankerFactory
import ai.grazie.code.indexing.advsearch.snippets.SnippetProvider
import ai.grazie.code.indexing.model.search.PipelineSearchResult
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchPipelineType
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.provider.LLMExecutor

object SearchPipelineFactory {
    /**
     * Entry point for SearchResultWithContent: content comes from
     * snippetProvider.readMissingSnippetContents and snippets are formatted with
     * defaultFormatSnippet, so callers supply only the config, LLM, reranker factory and search.
     */
    fun create(
        searchPipelineConfig: SearchPipelineConfig,
        llm: LLMExecutor,
        rerankerFactory: RerankerFactory,
        snippetProvider: SnippetProvider,
        search: suspend (String) -> List<SearchResultWithContent>,
    ): SearchPipeline<SearchResultWithContent> =
        createGeneric(
            searchPipelineConfig = searchPipelineConfig,
            llm = llm,
            rerankerFactory = rerankerFactory,
            search = search,
            resolveContent = { snippetProvider.readMissingSnippetContents(it) },
            formatSnippet = ::defaultFormatSnippet,
        )

    /**
     * Works for any result type that is its own PipelineSearchResult. resolveContent and
     * formatSnippet default to null and are passed on unchanged. A fresh RerankerFactory is built
     * per call when none is given.
     */
    fun <T : PipelineSearchResult<T>> createGeneric(
        searchPipelineConfig: SearchPipelineConfig,
        llm: LLMExecutor,
        rerankerFactory: RerankerFactory = RerankerFactory(),
        search: suspend (String) -> List<T>,
        resolveContent: (suspend (List<T>) -> List<T>)? = null,
        formatSnippet: ((T) -> String)? = null,
    ): SearchPipeline<T> {
        // This is resolved for every pipeline type, but a null value only fails in branches that
        // need an expander, so NEIGHBOR_SEARCH works with no expansion config.
        val queryExpanderConfig =
            searchPipelineConfig.customQueryExpansion ?: searchPipelineConfig.pipeline.defaultExpansionConfig()

        // The custom reranker wins; otherwise the type's default is used, and that default may be
        // null.
        val rerankerConfig =
            searchPipelineConfig.customReranker ?: searchPipelineConfig.pipeline.defaultReranker()

        // The when has no else branch, so it compiles only while it covers every
        // SearchPipelineType, and a new type needs its own branch here. Arguments are evaluated in
        // order, so in RETRIEVE_EXPAND_RERANK with both configs missing, the error reported is
        // "queryExpander is not configured".
        return when (searchPipelineConfig.pipeline) {
            // Both types produce the same single neighbor search step here.
            SearchPipelineType.NEIGHBOR_SEARCH, SearchPipelineType.BRUTE_FORCE_SEARCH ->
                SearchPipeline(
                    listOf(NeighborSearchStep(search, resolveContent)),
                )

            // Search and merge are grouped in one StepSequence, so the pipeline has a single
            // entry.
            SearchPipelineType.NEIGHBOR_SEARCH_MERGE ->
                SearchPipeline(
                    listOf(
                        StepSequence(
                            NeighborSearchStep(search, resolveContent),
                            MergeStep(),
                        )
                    ),
                )

            // Retrieval, then reranking. A null reranker config throws "reranker is not
            // configured"; a config for which the factory returns null throws "Failed to
            // initialize reranker".
            SearchPipelineType.RETRIEVE_RERANK ->
                SearchPipeline(
                    listOf(
                        NeighborSearchStep(search, resolveContent),
                        RerankStep(
                            rerankerFactory.get(
                                rerankerConfig ?: pipelineConfigurationError("reranker"),
                                llm
                            ) ?: pipelineInitializationError("reranker"),
                            resolveContent
                        ),
                    ),
                )

            // Same as RETRIEVE_RERANK, except that the rerank step is paired with a MergeStep in
            // the second entry.
            SearchPipelineType.RETRIEVE_RERANK_MERGE ->
                SearchPipeline(
                    listOf(
                        NeighborSearchStep(search, resolveContent),
                        StepSequence(
                            RerankStep(
                                rerankerFactory.get(
                                    rerankerConfig ?: pipelineConfigurationError("reranker"),
                                    llm
                                ) ?: pipelineInitializationError("reranker"),
                                resolveContent
                            ),
                            MergeStep(),
                        ),
                    ),
                )

            // Three entries: neighbor search, then expanded retrieval with the flag true, then
            // reranking.
            SearchPipelineType.RETRIEVE_EXPAND_RERANK ->
                SearchPipeline(
                    listOf(
                        NeighborSearchStep(search, resolveContent),
                        ExpandedRetrievalStep(
                            ExpanderFactory.create(
                                queryExpanderConfig
                                    ?: pipelineConfigurationError("queryExpander"),
                                llm,
                                formatSnippet
                            ),
                            true,
                            search = search,
                            resolveContent = resolveContent
                        ),
                        RerankStep(
                            rerankerFactory.get(
                                rerankerConfig ?: pipelineConfigurationError("reranker"),
                                llm
                            ) ?: pipelineInitializationError("reranker"),
                            resolveContent
                        ),
                    ),
                )

            // Each of the three entries ends with its own MergeStep. Only the middle MergeStep
            // gets candidatesPoolSize, and the expanded retrieval here takes a second true flag.
            SearchPipelineType.RETRIEVE_EXPAND_RERANK_DIVERSIFIED ->
                SearchPipeline(
                    listOf(
                        StepSequence(
                            NeighborSearchStep(search, resolveContent),
                            MergeStep(),
                        ),
                        StepSequence(
                            ExpandedRetrievalStep(
                                ExpanderFactory.create(
                                    queryExpanderConfig
                                        ?: pipelineConfigurationError("queryExpander"),
                                    llm,
                                    formatSnippet
                                ),
                                true,
                                true,
                                search = search,
                                resolveContent = resolveContent
                            ),
                            MergeStep(searchPipelineConfig.candidatesPoolSize),
                        ),
                        StepSequence(
                            RerankStep(
                                rerankerFactory.get(
                                    rerankerConfig ?: pipelineConfigurationError("reranker"),
                                    llm
                                ) ?: pipelineInitializationError("reranker"),
                                resolveContent,
                            ),
                            MergeStep(),
                        ),
                    ),
                )

            // Starts with expanded retrieval instead of a neighbor search, passing false as its
            // flag, then reranks.
            SearchPipelineType.EXPAND_RETRIEVE_RERANK ->
                SearchPipeline(
                    listOf(
                        ExpandedRetrievalStep(
                            ExpanderFactory.create(
                                queryExpanderConfig
                                    ?: pipelineConfigurationError("queryExpander"),
                                llm,
                                formatSnippet,
                            ),
                            false,
                            search = search,
                            resolveContent = resolveContent
                        ),
                        RerankStep(
                            rerankerFactory.get(
                                rerankerConfig ?: pipelineConfigurationError("reranker"),
                                llm
                            ) ?: pipelineInitializationError("reranker"),
                            resolveContent
                        ),
                    ),
                )
        }
    }

    /**
     * Returns Nothing, so it can sit on the right of ?: and the expression is typed non-null.
     */
    private fun pipelineConfigurationError(what: String): Nothing =
        throw SearchPipelineException("$what is not configured")

    private fun pipelineInitializationError(what: String): Nothing =
        throw SearchPipelineException("Failed to initialize $what")
}
