/*
 * Two entry kinds, each carrying the lowercase display text given in its constructor.
 */
package ai.grazie.code.lsp.server.features

enum class FileTypeDto(val display: String) {
    File("file"),
    Directory("directory")
}
