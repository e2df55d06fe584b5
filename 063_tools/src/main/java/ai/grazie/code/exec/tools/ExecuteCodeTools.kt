/*
 * Registers one command-execution tool, backed by the given terminal provider, on a tool stage
 * builder.
 */
package ai.grazie.code.exec.tools

import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.exec.model.TerminalExecutionProvider

public fun ToolStage.Builder.tools(
    terminal: TerminalExecutionProvider
) {
    tool(ExecuteCommandTool(terminal))
}
