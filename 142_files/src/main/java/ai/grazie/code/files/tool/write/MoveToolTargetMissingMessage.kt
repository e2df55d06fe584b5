/*
 * Builds, when invoked, the move error text for a target_path that is missing after the move.
 */
package ai.grazie.code.files.tool.write

private class MoveToolTargetMissingMessage(private val args: MoveTool.Args): () -> String {
    override fun invoke(): String {
        return "Target path does not exist after move: ${args.target_path}"
    }
}
