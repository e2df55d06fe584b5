package ai.grazie.code.agents.local.api

import ai.grazie.code.agents.local.model.message.ToolCall

/**
 * Calls an agent makes out to its host: running tools, reporting errors and delivering the result.
 */
interface AgentEnvironment {
    suspend fun executeTool(functionCall: ToolCall.Signature): ToolCall.Result
    suspend fun reportProblem(exception: Throwable)
    /**
     * The result may be null.
     */
    suspend fun sendResult(result: String?)
}
