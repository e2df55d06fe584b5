package ai.grazie.code.indexing.advsearch.snippets

import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType

/** Reads the text of found items. */
interface SnippetProvider {
    /** The results with their text, in the same order. */
    suspend fun readSnippetContents(results: List<SearchResultWithType>): List<SearchResultWithContent>

    /** Reads the text of the results that have none; the others are kept as they are. */
    suspend fun readMissingSnippetContents(results: List<SearchResultWithContent>): List<SearchResultWithContent> {
        val missing = results.filter { it.content == null }
        if (missing.isEmpty()) return results
        val read = readSnippetContents(missing.map { it.result }).iterator()
        return results.map { if (it.content == null) read.next() else it }
    }
}
