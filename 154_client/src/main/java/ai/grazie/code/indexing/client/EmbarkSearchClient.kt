/*
 * Runs a code search against a remote search API as a loop of numbered steps, sending each step's
 * results back as candidates for the next step until the server reports that it is finished. After
 * each request, snippet content that the response left out is read locally. Both the round trip
 * and the snippet read are timed in milliseconds and recorded as trace entries. The first step's
 * candidates are kept separately when more steps follow. A second overload unpacks SearchParams,
 * and getRepositories passes straight through to the API client.
 */
package ai.grazie.code.indexing.client

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineTrace
import ai.grazie.code.indexing.advsearch.snippets.SnippetProvider
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.client.StableSearchClient
import ai.grazie.code.indexing.model.repository.RepositoryIdProvider
import ai.grazie.code.indexing.model.search.IndexNotFoundException
import ai.grazie.code.indexing.model.search.IndexedRepository
import ai.grazie.code.indexing.model.search.SearchContext
import ai.grazie.code.indexing.model.search.SearchFilter
import ai.grazie.code.indexing.model.search.SearchParams
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import ai.grazie.model.cloud.utils.ClientTraceContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * By default apiClient is built from client by casting the EmbArk search client to
 * StableSearchClient.
 */
class EmbarkSearchClient(
    private val client: SuspendableAPIGatewayClient,
    private val repositoryIdProvider: RepositoryIdProvider,
    private val snippetProvider: SnippetProvider,
    private val searchPipelineConfig: SearchPipelineConfig = SearchPipelineConfig.searchOnly,
    private val apiClient: StableSearchClient = SuspendableAPIGatewayClient.EmbArk(client).search() as StableSearchClient
) {

    /**
     * results holds the last step's results, trace holds two entries per step, and
     * candidatesBeforeRerank is set only when step 0 was not the final step.
     */
    data class AggregatedSearchResult(
        val results: List<SearchResultWithContent>,
        val trace: List<SearchPipelineTrace>? = null,
        val candidatesBeforeRerank: List<SearchResultWithContent>? = null
    )

    /**
     * All steps run under one trace context: the caller's ClientTraceContext if the coroutine has
     * one, otherwise a new random one.
     */
    suspend fun search(
        indexAlias: IndexAlias,
        text: String,
        topK: Int,
        pathFilter: String?,
        filter: SearchFilter? = null,
        context: SearchContext? = null,
        logAllowed: Boolean = false,
        minScore: Double = 0.0,
    ): AggregatedSearchResult = withContext(
        currentCoroutineContext()[ClientTraceContext.Key] ?: ClientTraceContext.Key.random()
    ) {
        /**
         * This stays null for step 0, so the first request sends no candidates; after that it
         * holds the previous step's results.
         */
        var snippetsSearchResults: List<SearchResultWithContent>? = null
        val trace = mutableListOf<SearchPipelineTrace>()
        var candidatesBeforeRerank: List<SearchResultWithContent>? = null
        var finished = false
        var step = 0

        /**
         * The loop runs at least once and stops only when the server sets isFinished.
         */
        while (!finished) {
            val httpRequestStartTime = System.nanoTime()

            val searchResponse = try {
                // top takes candidatesPoolSize when the config sets it, otherwise topK; for
                // example, with a pool of 50 and topK 10, 50 results are requested.
                apiClient.search(
                    index = indexAlias,
                    query = text,
                    repository = repositoryIdProvider.repositoryId(),
                    top = searchPipelineConfig.candidatesPoolSize ?: topK,
                    minScore = minScore,
                    filter = pathFilter,
                    logAllowed = logAllowed,
                    pipelineConfig = searchPipelineConfig,
                    step = step,
                    candidates = snippetsSearchResults,
                    extraFilters = filter,
                    context = context
                )
            } catch (e: HTTPStatusException.NotFound) {
                // Only NotFound is mapped to IndexNotFoundException; any other failure propagates
                // unchanged.
                throw IndexNotFoundException(e.description ?: "Repository or index not found", e)
            }

            val httpRequestEndTime = System.nanoTime()

            // Nanoseconds are converted to whole milliseconds by integer division, so 2_500_000 ns
            // gives 2 ms.
            val httpCallTime = (httpRequestEndTime - httpRequestStartTime) / 1_000_000L

            trace.add(
                SearchPipelineTrace(
                    name = "HTTP_CALL_$step",
                    value = text,
                    extraInfo = searchResponse.timings + ("http_roundtrip" to httpCallTime),
                    indexDescriptor = searchResponse.indexDescriptor,
                    revision = searchResponse.revision
                )
            )

            // The snippets of this step are still read after finished is set, so the final results
            // include their content.
            finished = searchResponse.isFinished

            val snippetsReadStartTime = System.nanoTime()

            // Read the content of snippets that the response did not include
            snippetsSearchResults = searchResponse.results.orEmpty().let {
                snippetProvider.readMissingSnippetContents(it)
            }

            val snippetsReadEndTime = System.nanoTime()

            val totalSnippetsReadTime = (snippetsReadEndTime - snippetsReadStartTime) / 1_000_000L

            trace.add(
                SearchPipelineTrace(
                    name = "SNIPPETS_$step",
                    value = text,
                    extraInfo = mapOf(
                        "resolve_snippets" to totalSnippetsReadTime,
                        "count" to (searchResponse.results?.size ?: 0).toLong(),
                    )
                )
            )
            // In a two-step pipeline, step 0's results are saved here and step 1's results are
            // returned. In a one-step pipeline this stays null.
            if (step == 0 && !finished) {
                // Keep the first step's candidates when further steps follow
                candidatesBeforeRerank = snippetsSearchResults
            }

            step++
        }

        /**
         * The results come from the final step only.
         */
        AggregatedSearchResult(
            results = snippetsSearchResults ?: emptyList(),
            trace = trace,
            candidatesBeforeRerank = candidatesBeforeRerank
        )
    }

    /**
     * Forwards to the main search, using the filter and context taken from params.
     */
    suspend fun search(
        indexAlias: IndexAlias,
        text: String,
        topK: Int,
        pathFilter: String?,
        params: SearchParams,
        logAllowed: Boolean = false,
        minScore: Double = 0.0
    ): AggregatedSearchResult = search(indexAlias, text, topK, pathFilter, params.filter, params.context, logAllowed, minScore)

    /**
     * May return null, as the API client's declared result allows.
     */
    suspend fun getRepositories(
        indexAlias: IndexAlias,
        repos: IterablePage<String>,
        query: String? = null
    ): IterableWithNext<IndexedRepository>? =
        apiClient.getRepositories(indexAlias, repos, query)
}
