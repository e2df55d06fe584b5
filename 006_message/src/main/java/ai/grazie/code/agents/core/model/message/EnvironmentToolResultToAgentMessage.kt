package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.Serializable

/**
 * Sealed, so kotlinx.serialization can encode every subtype polymorphically.
 */
@Serializable
public sealed interface EnvironmentToolResultToAgentMessage : EnvironmentToAgentMessage {
    public val sessionUuid: UUID
}
