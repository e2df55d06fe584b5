/*
 * Holds a parent URI and an entry name, both as plain strings.
 */
package ai.grazie.code.lsp.server.features

data class DeleteRequestDto(
    val parentUri: String,
    val name: String
)
