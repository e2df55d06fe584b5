/*
 * Serializable message telling the agent that a session terminates; its message type is always
 * TERMINATION.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.code.agents.core.model.AIAgentServiceError
import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.Serializable

@Serializable
public data class EnvironmentToAgentTerminationMessage(
    val sessionUuid: UUID,
    val content: EnvironmentToAgentTerminationContent? = null,
    val error: AIAgentServiceError? = null
) : EnvironmentToAgentMessage {
    override val messageType: MessageType = MessageType.TERMINATION
}
