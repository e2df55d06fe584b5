package ai.grazie.code.agents.local.environment

import ai.jetbrains.code.prompt.message.Message

/**
 * Calls an agent makes out to its host: running tools, reporting errors and delivering the result.
 */
public interface AgentEnvironment {
    public suspend fun executeTool(toolCall: Message.Tool.Call): ReceivedToolResult

    /** Runs several calls as one turn; the results come in the order of the calls. */
    public suspend fun executeTools(toolCalls: List<Message.Tool.Call>): List<ReceivedToolResult>

    public suspend fun reportProblem(exception: Throwable)

    /**
     * The result may be null.
     */
    public suspend fun sendTermination(result: String?)
}
