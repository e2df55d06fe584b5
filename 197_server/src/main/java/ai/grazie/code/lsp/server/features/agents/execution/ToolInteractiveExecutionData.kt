/*
 * An immutable record of one interactive tool call: its id, name, optional description and
 * arguments, plus a result that stays null until the call finishes.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolResult

import java.util.UUID

data class ToolInteractiveExecutionData(
    override val uuid: UUID,
    override val name: String,
    override val description: String?,
    override val args: Tool.Args,
    override val result: Result<ToolResult>? = null,
    val isReasoning: Boolean = false,
) : InteractiveExecutionData {
    /**
     * Returns a copy with the result set and leaves this instance unchanged, so callers must keep
     * the returned value.
     */
    override fun finish(result: Result<ToolResult>): ToolInteractiveExecutionData =
        copy(result = result)
}
