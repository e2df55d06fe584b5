/*
 * Pairs a file URI string with a content string, compared by value.
 */
package ai.grazie.code.lsp.server.features

data class FileStateDto(val fileUri: String, val content: String)
