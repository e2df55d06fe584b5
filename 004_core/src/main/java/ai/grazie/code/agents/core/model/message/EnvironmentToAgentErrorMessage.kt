/*
 * Serializable message that reports an error from the environment to the agent for one session;
 * its message type is always ERROR.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.code.agents.core.model.AIAgentServiceError
import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.Serializable

@Serializable
public data class EnvironmentToAgentErrorMessage(
    val sessionUuid: UUID,
    val error: AIAgentServiceError
) : EnvironmentToAgentMessage {
    override val messageType: MessageType = MessageType.ERROR
}
