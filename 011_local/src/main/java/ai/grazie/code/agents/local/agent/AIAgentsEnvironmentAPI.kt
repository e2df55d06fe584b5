/*
 * Lets an agent run tool calls, report failures and send results.
 */
package ai.grazie.code.agents.local.agent

interface AIAgentsEnvironmentAPI {
    suspend fun executeTool(functionCall: FunctionCall): String

    suspend fun reportProblem(exception: Throwable)

    suspend fun sendResult(result: String?)
}
