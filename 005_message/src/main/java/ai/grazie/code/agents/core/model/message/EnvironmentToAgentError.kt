/*
 * Wraps a service error sent from the environment to the agent for one session.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.code.agents.core.model.AIAgentServiceError
import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ERROR")
public data class EnvironmentToAgentError(
    val sessionUuid: UUID,
    val error: AIAgentServiceError,
) : EnvironmentToAgentMessage {
    /**
     * Fixed for every instance, since the constructor offers no way to set it.
     */
    override val messageType: MessageType = MessageType.ERROR
}
