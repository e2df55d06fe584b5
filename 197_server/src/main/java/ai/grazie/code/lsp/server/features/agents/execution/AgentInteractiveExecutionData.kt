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

    /**
     * Applies [transform] to every node of this tree, the children of an agent before the agent itself, so the
     * innermost frame is met first.
     */
    fun updateRecursively(transform: (InteractiveExecutionData) -> InteractiveExecutionData): AgentInteractiveExecutionData =
        transform(copy(children = children.map {
            if (it is AgentInteractiveExecutionData) it.updateRecursively(transform) else transform(it)
        })) as AgentInteractiveExecutionData
}
