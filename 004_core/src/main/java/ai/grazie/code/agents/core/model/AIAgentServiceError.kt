package ai.grazie.code.agents.core.model

import kotlinx.serialization.Serializable

/** An error that the agent engine reports instead of a result. */
@Serializable
public data class AIAgentServiceError(val type: AIAgentServiceErrorType, val message: String)

@Serializable
public enum class AIAgentServiceErrorType {
    UNEXPECTED_ERROR,
}
