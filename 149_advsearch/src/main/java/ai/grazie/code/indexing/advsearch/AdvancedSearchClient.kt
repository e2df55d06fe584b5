/*
 * Runs one advanced search by packing the query, the wanted result count, the config and any extra
 * candidates into a pipeline input, then returning the pipeline's results. The pipeline is either
 * the injected one or a new one built on every call from the config, LLM executor, reranker
 * factory, snippet provider and the caller's search function.
 */
package ai.grazie.code.indexing.advsearch

import ai.grazie.code.indexing.advsearch.pipeline.SearchPipeline
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineFactory
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepInput
import ai.grazie.code.indexing.advsearch.reranker.RerankerFactory
import ai.grazie.code.indexing.advsearch.snippets.SnippetProvider
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType
import ai.grazie.code.indexing.provider.LLMExecutor

class AdvancedSearchClient(
    private val llm: LLMExecutor,
    private val snippetProvider: SnippetProvider,
    private val rerankerFactory: RerankerFactory,
    private val searchPipelineConfig: SearchPipelineConfig = SearchPipelineConfig.searchOnly,
    private val searchPipeline: SearchPipeline<SearchResultWithContent>? = null
) {

    /**
     * The search lambda is used only when a pipeline is built here; an injected pipeline never
     * receives it.
     */
    suspend fun advancedSearch(
        query: String,
        topK: Int,
        additionalCandidates: List<SearchResultWithType>? = null,
        search: suspend (String) -> List<SearchResultWithContent>,
    ): List<SearchResultWithContent> {
        // Falls back to a pipeline built from the config when none was supplied
        val searchPipeline = searchPipeline ?: SearchPipelineFactory.create(
            searchPipelineConfig,
            llm,
            rerankerFactory,
            snippetProvider,
            search
        )

        // Extra candidates are wrapped with null content, and a null candidate list stays null
        // rather than becoming empty.
        val input = SearchPipelineStepInput(
            query,
            topK,
            searchPipelineConfig,
            additionalCandidates?.withContent()
        )
        val output = searchPipeline.process(input)

        return output.results
    }
}
