package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.Serializable

/**
 * Represents messages from the environment to the agent, providing observations based on the agent's actions.
 *
 * This interface is part of the sealed hierarchy of messages from the environment,
 * encompassing different types of observations and feedback.
 * Sealed, so kotlinx.serialization can encode every subtype polymorphically.
 */
@Serializable
public sealed interface EnvironmentToolResultToAgentMessage : EnvironmentToAgentMessage {
    /**
     * The UUID of the session this observation message belongs to.
     */
    public val sessionUuid: UUID
}
