package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.files.tool.write.CreateFolderTool

/**
 * Get the presentational representation of the create folder task.
 */
object CreateFolderDescription : (Tool.Args) -> String{
    override fun invoke(args: Tool.Args): String {
        // The cast throws ClassCastException for any other Args type; after it, args is
        // smart-cast.
        args as CreateFolderTool.Args
        return "Creating folder ${InteractiveToolDescription.toPresentablePath(args.path)}"
    }
}
