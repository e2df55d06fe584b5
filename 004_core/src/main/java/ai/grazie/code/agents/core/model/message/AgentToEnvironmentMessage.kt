/*
 * Serializable sealed contract for messages from agent to environment: each carries a session UUID
 * and a message type.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.Serializable

@Serializable
sealed interface AgentToEnvironmentMessage {
    val sessionUuid: UUID

    val messageType: MessageType
}
