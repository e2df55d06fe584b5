package ai.grazie.code.indexing.advsearch.reranker.joint

import ai.grazie.code.indexing.model.search.PipelineSearchResult

/** Helper class to keep items for which we want to get the ranking. */
data class RetrievedItems<T : PipelineSearchResult<T>>(val query: String, val snippets: List<T>) {
    /**
     * Null content becomes an empty block. Trimming happens before truncation.
     */
    val snippetsContents: String
        get() = snippets.mapIndexed { index, it ->
            "Snippet ${index + 1}:\n```\n${(it.content ?: "").trim().take(MAX_SNIPPET_LENGTH)}\n```"
        }.joinToString("\n\n")
}
