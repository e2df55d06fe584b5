package ai.grazie.code.agents.project.generate.model.local

import ai.grazie.code.agents.AiAgentState

internal class RunFailureStateMapper(private val result: Result<*>) : (AiAgentState) -> AiAgentState {
    override fun invoke(state: AiAgentState): AiAgentState {
        // If the result holds no exception, the stack trace field is an empty string.
        return AiAgentState.Error(
            "Client error",
            "Failed to generate project",
            state,
            result.exceptionOrNull()?.stackTraceToString() ?: "",
        )
    }
}
