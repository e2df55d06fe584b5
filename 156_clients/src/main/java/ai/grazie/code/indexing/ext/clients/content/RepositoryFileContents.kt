/*
 * Data class pairing a string-to-string file map with one ref string; equality compares both
 * fields.
 */
package ai.grazie.code.indexing.ext.clients.content

data class RepositoryFileContents(
    val files: Map<String, String>,
    val effectiveRef: String,
)
