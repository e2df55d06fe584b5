/*
 * Counts of snippets requested and resolved, plus an optional content revision.
 */
package ai.grazie.code.indexing.advsearch.snippets

data class SnippetResolutionDiagnostics(
    val requested: Int,
    val resolved: Int,
    val effectiveContentRevision: String? = null,
)
