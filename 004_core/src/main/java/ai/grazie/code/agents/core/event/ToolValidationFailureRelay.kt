/*
 * Relays a tool validation failure message, with its handler context, to the parent builder's
 * listener and then to this builder's.
 */
package ai.grazie.code.agents.core.event

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolStage

internal class ToolValidationFailureRelay(
    private val builder: EventHandler.Builder
) : ToolValidationFailureListener {
    override suspend fun AgentHandlerContext.handle(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args, error: String) {
        // The error arrives as a String, not an Exception, and the context is forwarded through
        // this@handle.
        builder.parent?.toolValidationFailureListener?.run { this@handle.handle(stage, tool, args, error) }
        builder.toolValidationFailureListener?.run { this@handle.handle(stage, tool, args, error) }
    }
}
