/*
 * Ends an agent session from the environment's side; content and error each default to null, so a
 * message may carry either, both or neither.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.code.agents.core.model.AIAgentServiceError
import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("TERMINATION")
public data class EnvironmentToAgentTermination(
    val sessionUuid: UUID,
    val content: EnvironmentToAgentTerminationContent? = null,
    val error: AIAgentServiceError? = null,
) : EnvironmentToAgentMessage {
    /**
     * Set in the class body, so callers cannot change it.
     */
    override val messageType: MessageType = MessageType.TERMINATION
}
