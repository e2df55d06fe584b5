package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.features.rewrite.EditFileTool

/**
 * Get the presentational representation of the edit file task.
 */
object EditFileDescription : (Tool.Args) -> String{
    override fun invoke(args: Tool.Args): String {
        // Any Args other than EditFileTool.Args makes this cast throw ClassCastException.
        args as EditFileTool.Args
        return "Editing file ${InteractiveToolDescription.toPresentablePath(args.path)}"
    }
}
