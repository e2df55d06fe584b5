/*
 * Holds source and target URIs as plain strings, compared by value.
 */
package ai.grazie.code.lsp.server.features

data class MoveRequestDto(
    val sourceUri: String,
    val targetUri: String
)
