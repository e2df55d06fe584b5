package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

/**
 * Sealed, so serialization knows every subtype; each subtype tells its kind in [messageType].
 */
@Serializable
public sealed interface EnvironmentToAgentMessage {
    public val messageType: MessageType
}
