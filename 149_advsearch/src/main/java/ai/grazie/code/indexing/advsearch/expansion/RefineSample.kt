/*
 * Holds the inputs for one refinement prompt and renders the results as numbered, fenced snippets.
 */
package ai.grazie.code.indexing.advsearch.expansion

import ai.grazie.code.indexing.model.search.PipelineSearchResult

data class RefineSample<T: PipelineSearchResult<T>>(
    val query: String,
    val count: Int,
    val results: List<T>,
    val formatSnippet: (T) -> String
) {
    /**
     * Numbering starts at 1 and blocks are separated by blank lines; empty results give an empty
     * string.
     */
    val snippetsContents: String
        get() = results
            .mapIndexed { index, result ->
                // Each snippet is limited to 2000 characters
                val snippet = formatSnippet(result).trim().take(2000)
                "Snippet ${index + 1}:\n```\n$snippet\n```"
            }
            .joinToString("\n\n")
}
