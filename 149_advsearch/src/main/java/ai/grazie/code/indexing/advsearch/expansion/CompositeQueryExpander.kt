/*
 * Merges several expanders into one. Every inner expander gets the same query and results and runs
 * concurrently. Their query lists are appended in list order, after the original query when
 * includeOriginal is true.
 */
package ai.grazie.code.indexing.advsearch.expansion

import ai.grazie.code.indexing.model.search.PipelineSearchResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class CompositeQueryExpander<T : PipelineSearchResult<T>>(
    private val expanders: List<QueryExpander<T>>,
    private val includeOriginal: Boolean = true,
) : QueryExpander<T> {
    override suspend fun expand(query: String, results: List<T>?): List<String> = coroutineScope {
        buildList {
            if (includeOriginal) {
                add(query)
            }
            // awaitAll returns results in the same order as the expanders. A child failure cancels
            // the coroutineScope and is rethrown.
            expanders.map { expander ->
                async { expander.expand(query, results) }
            }.awaitAll().forEach { result ->
                addAll(result)
            }
        }
    }
}
