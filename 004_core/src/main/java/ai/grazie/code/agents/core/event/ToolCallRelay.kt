/*
 * Relays each tool call to the parent builder's listener, then to this builder's own.
 */
package ai.grazie.code.agents.core.event

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolStage

internal class ToolCallRelay(
    private val builder: EventHandler.Builder
) : ToolCallListener {
    override suspend fun call(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args) {
        // The parent goes first; a null parent or listener is skipped without error.
        builder.parent?.toolCallListener?.call(stage, tool, args)
        builder.toolCallListener?.call(stage, tool, args)
    }
}
