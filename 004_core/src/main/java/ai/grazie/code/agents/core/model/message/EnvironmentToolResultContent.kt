package ai.grazie.code.agents.core.model.message

import ai.grazie.code.agents.core.tools.ToolResult
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** The result [message] of the call [toolCallId] of [toolName]; [toolResult] as the tool gave it, when it ran. */
@Serializable
public data class EnvironmentToolResultContent(
    override val toolCallId: String?,
    override val toolName: String,
    override val agentId: String,
    override val message: String,
    @Transient val toolResult: ToolResult? = null,
) : EnvironmentToolResultToAgentContent()
