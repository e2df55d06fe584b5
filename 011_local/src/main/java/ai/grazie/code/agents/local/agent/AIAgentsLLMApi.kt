/*
 * Links an agent to a language model: after the system message and tools are set, each sent
 * message or tool result returns a response.
 */
package ai.grazie.code.agents.local.agent

import ai.grazie.code.agents.core.tools.ToolDescriptor

interface AIAgentsLLMApi {
    suspend fun setSystemMessage(message: String)
    suspend fun sendUserMessage(message: String): LLMResponse
    suspend fun sendToolResult(result: String): LLMResponse
    suspend fun provideListOfTools(toolsListDescriptor: List<ToolDescriptor>)

    /**
     * A reply is text, a requested tool call, or termination with a result.
     */
    sealed class LLMResponse {
        data class Message(val message: String) : LLMResponse()
        data class FunctionCallRequest(val functionCall: FunctionCall) : LLMResponse()
        data class Termination(val result: String) : LLMResponse()
    }
}
