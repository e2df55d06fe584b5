package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** One tool call of the agent [agentId]: the tool [toolName] with [toolArgs], known by [toolCallId]. */
@Serializable
public data class AgentToolCallToEnvironmentContent(
    val agentId: String,
    val toolCallId: String?,
    val toolName: String,
    val toolArgs: JsonObject,
)
