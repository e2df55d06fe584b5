/*
 * Builds the user-facing label for a delete tool call: "Deleting" followed by the path, formatted
 * through InteractiveToolDescription.toPresentablePath.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.files.tool.write.DeleteTool

/**
 * Get the presentational representation of the delete task.
 */
object DeleteDescription : (Tool.Args) -> String{
    override fun invoke(args: Tool.Args): String {
        // The cast throws ClassCastException if any other Tool.Args type is passed.
        args as DeleteTool.Args
        return "Deleting ${InteractiveToolDescription.toPresentablePath(args.path)}"
    }
}
