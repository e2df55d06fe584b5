/*
 * Turns one search result into a location header line followed by its text.
 */
@file:JvmName("SearchPipelineFactoryKt")

package ai.grazie.code.indexing.advsearch.pipeline

import ai.grazie.code.indexing.model.search.SearchResultWithContent

fun defaultFormatSnippet(result: SearchResultWithContent): String {
    val path = result.result.sourcePosition.relativePath
    val startOffset = result.result.sourcePosition.startOffset.toString()
    val endOffset = result.result.sourcePosition.endOffset.toString()
    // Null content gives only the header and a newline, e.g. a/B.kt:10:42 followed by a line
    // break.
    val content = result.content ?: ""

    return "$path:$startOffset:$endOffset\n$content"
}
