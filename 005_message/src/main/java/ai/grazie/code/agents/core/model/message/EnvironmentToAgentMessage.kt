package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

/**
 * Sealed, so serialization knows every subtype; each subtype needs a distinct SerialName.
 */
@Serializable
public sealed interface EnvironmentToAgentMessage
