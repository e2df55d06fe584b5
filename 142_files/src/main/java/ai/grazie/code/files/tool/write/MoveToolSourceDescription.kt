/*
 * Writes the move tool's source-path parameter description into a TextContentBuilder: an absolute
 * path, with an example.
 */
package ai.grazie.code.files.tool.write

import ai.jetbrains.code.prompt.text.TextContentBuilder

private object MoveToolSourceDescription: (TextContentBuilder) -> Unit {
    override fun invoke(builder: TextContentBuilder) {
        with(builder) {
            +"The current absolute path of the file or directory. "
            +"Example: '/source/file.txt'"
        }
    }
}
