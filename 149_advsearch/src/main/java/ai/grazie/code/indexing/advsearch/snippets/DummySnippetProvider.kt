/*
 * Serves snippets from a fixed in-memory list instead of fetching them.
 */
package ai.grazie.code.indexing.advsearch.snippets

import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType

class DummySnippetProvider(val contents: List<SearchResultWithContent>) : SnippetProvider {
    override suspend fun readSnippetContents(
        results: List<SearchResultWithType>
    ): List<SearchResultWithContent> {
        // Keeps the input order and size; the first entry with an equal source position wins, and
        // unmatched results get null content.
        return results.map { r ->
            contents.firstOrNull { it.result.sourcePosition == r.sourcePosition }
                ?: SearchResultWithContent(r, null)
        }
    }
}
