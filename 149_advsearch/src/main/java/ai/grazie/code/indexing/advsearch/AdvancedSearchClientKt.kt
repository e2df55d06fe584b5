/*
 * Wraps typed search results with optional content, so they can be passed where content-bearing
 * results are expected.
 */
@file:JvmName("AdvancedSearchClientKt")

package ai.grazie.code.indexing.advsearch

import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType

fun SearchResultWithType.withContent(content: String? = null): SearchResultWithContent {
    return SearchResultWithContent(this, content)
}

/**
 * Each element gets null content; size and order are kept.
 */
fun List<SearchResultWithType>.withContent(): List<SearchResultWithContent> {
    return map { it.withContent() }
}
