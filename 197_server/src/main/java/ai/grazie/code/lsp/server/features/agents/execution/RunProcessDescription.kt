package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.exec.tools.ExecuteInProcessTool

/**
 * Get the presentational representation of the run process task.
 */
object RunProcessDescription : (Tool.Args) -> String{
    override fun invoke(args: Tool.Args): String {
        args as ExecuteInProcessTool.Args
        // Unlike the file descriptions, command and working_dir are shown raw, not through
        // toPresentablePath.
        return "Running process ${args.command} at ${args.working_dir}"
    }
}
