/*
 * Builds the user-facing label for a move tool call.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.files.tool.write.MoveTool

/**
 * Get the presentational representation of the move task.
 */
object MoveDescription : (Tool.Args) -> String{
    override fun invoke(args: Tool.Args): String {
        args as MoveTool.Args
        // Both source_path and target_path go through toPresentablePath, so they read the same way
        // as the paths in the other tool labels.
        return "Moving ${InteractiveToolDescription.toPresentablePath(args.source_path)} to ${InteractiveToolDescription.toPresentablePath(args.target_path)}"
    }
}
