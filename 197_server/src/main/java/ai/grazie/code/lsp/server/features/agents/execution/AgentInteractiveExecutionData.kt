package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolResult
import java.util.UUID

data class AgentInteractiveExecutionData(
    override val uuid: UUID,
    override val name: String,
    override val description: String?,
    override val args: Tool.Args,
    override val result: Result<ToolResult>? = null,
    val children: List<InteractiveExecutionData> = emptyList()
): InteractiveExecutionData {
    /**
     * True while every child has finished but the agent itself has not; a fresh agent with no
     * children counts as thinking.
     */
    val isThinking: Boolean = children.all(InteractiveExecutionData::isFinished) && !isFinished()

    override fun finish(result: Result<ToolResult>): AgentInteractiveExecutionData = copy(result = result)
}
