/*
 * Writes the move tool's target-path parameter description into a TextContentBuilder: an absolute
 * destination, with an example.
 */
package ai.grazie.code.files.tool.write

import ai.jetbrains.code.prompt.text.TextContentBuilder

private object MoveToolTargetDescription: (TextContentBuilder) -> Unit {
    override fun invoke(builder: TextContentBuilder) {
        with(builder) {
            +"The destination absolute path where the resource should be moved. "
            +"For example: '/destination/file.txt'."
        }
    }
}
