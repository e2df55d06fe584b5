/*
 * Requires every tool result to supply an agent id, a message and a tool name, while the tool call
 * id may be null.
 */
package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

@Serializable
abstract class EnvironmentToolResultToAgentContent : EnvironmentToAgentContent {
    abstract override val agentId: String
    abstract override val message: String
    abstract val toolName: String
    abstract val toolCallId: String?
}
