/*
 * Relays a tool result to the parent builder's listener, then to this builder's own.
 */
package ai.grazie.code.agents.core.event

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.ToolStage

internal class ToolResultRelay(
    private val builder: EventHandler.Builder
) : ToolResultListener {
    override suspend fun result(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args, toolResult: ToolResult) {
        // Nothing here catches exceptions, so a throwing parent listener keeps this builder's
        // listener from running.
        builder.parent?.toolResultListener?.result(stage, tool, args, toolResult)
        builder.toolResultListener?.result(stage, tool, args, toolResult)
    }
}
