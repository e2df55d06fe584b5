/*
 * Holds a URI and content text, both plain strings, compared by value.
 */
package ai.grazie.code.lsp.server.features

data class WriteRequestDto(
    val uri: String,
    val content: String
)
