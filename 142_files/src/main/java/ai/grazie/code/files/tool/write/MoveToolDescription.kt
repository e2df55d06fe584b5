/*
 * Writes the move tool's description into a TextContentBuilder. It states that both paths are
 * required, that nested contents move too, and that no copy is left behind.
 */
package ai.grazie.code.files.tool.write

import ai.jetbrains.code.prompt.text.TextContentBuilder

private object MoveToolDescription: (TextContentBuilder) -> Unit {
    override fun invoke(builder: TextContentBuilder) {
        // Every fragment but the last ends with a space, so consecutive sentences stay separated.
        with(builder) {
            +"Moves a file or directory from the source path to the target path. "
            +"Both the source and destination must be explicitly provided. "
            +"This tool transfers the entire file or directory (including nested contents) to the new location. "
            +"It does not create copies; the original item is removed once the move is complete."
        }
    }
}
