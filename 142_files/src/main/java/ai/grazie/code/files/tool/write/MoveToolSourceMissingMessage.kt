/*
 * Builds, when invoked, the move error text naming a source_path that does not exist.
 */
package ai.grazie.code.files.tool.write

private class MoveToolSourceMissingMessage(private val args: MoveTool.Args): () -> String {
    override fun invoke(): String {
        return "Source path does not exist: ${args.source_path}"
    }
}
