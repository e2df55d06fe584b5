/*
 * Passes a tool exception and its handler context to the parent builder's listener, then to this
 * builder's own.
 */
package ai.grazie.code.agents.core.event

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolStage

internal class ToolExceptionRelay(
    private val builder: EventHandler.Builder
) : ToolExceptionListener {
    override suspend fun AgentHandlerContext.handle(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args, error: Exception) {
        // this@handle supplies the caller's context as the receiver for the listener's extension
        // method.
        builder.parent?.toolExceptionListener?.run { this@handle.handle(stage, tool, args, error) }
        builder.toolExceptionListener?.run { this@handle.handle(stage, tool, args, error) }
    }
}
