/*
 * Arguments of the client/getFile request, sent as JSON fields.
 */
package ai.grazie.code.lsp.server.features

data class FileRequestParams(
    val uuid: String,
    val fileName: String
)
