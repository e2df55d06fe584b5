/*
 * Carries the error that ended an agent session back to the environment, tagged with that
 * session's UUID.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.code.agents.core.model.AIAgentServiceError
import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.Serializable

/** The agent stopped with [error]. */
@Serializable
public data class AgentErrorToEnvironmentMessage(
    override val sessionUuid: UUID,
    val error: AIAgentServiceError,
) : AgentToEnvironmentMessage {
    /**
     * Not a constructor parameter, so every instance reports ERROR.
     */
    override val messageType: MessageType = MessageType.ERROR
}
