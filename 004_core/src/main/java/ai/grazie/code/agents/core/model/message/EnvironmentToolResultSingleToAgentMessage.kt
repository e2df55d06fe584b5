/*
 * Serializable message that carries exactly one environment tool result to the agent for a
 * session.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.Serializable

@Serializable
public data class EnvironmentToolResultSingleToAgentMessage(
    override val sessionUuid: UUID,
    val content: EnvironmentToolResultToAgentContent
) : EnvironmentToolResultToAgentMessage {
    /**
     * Not a constructor parameter, so every instance reports the single-result form.
     */
    override val messageType: MessageType = MessageType.OBSERVATION
}
