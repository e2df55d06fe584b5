/*
 * Carries several tool-call contents for one session in a single message, tagged as a multiple
 * action.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.Serializable

@Serializable
data class AgentToolCallMultipleToEnvironmentMessage(
    override val sessionUuid: UUID,
    val content: List<AgentToolCallToEnvironmentContent>,
) : AgentToolCallToEnvironmentMessage {
    /**
     * Fixed to ACTION_MULTIPLE for every instance rather than passed to the constructor.
     */
    override val messageType: MessageType = MessageType.ACTION_MULTIPLE
}
