/*
 * Wraps one tool-call content for a session into a serializable message sent from the agent to the
 * environment.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.Serializable

@Serializable
data class AgentToolCallSingleToEnvironmentMessage(
    override val sessionUuid: UUID,
    val content: AgentToolCallToEnvironmentContent
) : AgentToolCallToEnvironmentMessage {
    /**
     * Set in the class body rather than the constructor, so every instance reports ACTION.
     */
    override val messageType: MessageType = MessageType.ACTION
}
