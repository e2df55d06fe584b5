/*
 * Serializable message that carries a list of environment tool results to the agent for one
 * session.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.Serializable

@Serializable
public data class EnvironmentToolResultMultipleToAgentMessage(
    override val sessionUuid: UUID,
    val content: List<EnvironmentToolResultToAgentContent>
) : EnvironmentToolResultToAgentMessage {
    /**
     * Not a constructor parameter, so every instance reports the list form.
     */
    override val messageType: MessageType = MessageType.OBSERVATIONS_MULTIPLE
}
