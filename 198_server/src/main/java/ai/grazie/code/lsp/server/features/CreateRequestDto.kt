/*
 * Holds a parent URI, an entry name and a type, all as plain strings.
 */
package ai.grazie.code.lsp.server.features

data class CreateRequestDto(
    val parentUri: String,
    val name: String,
    val type: String
)
