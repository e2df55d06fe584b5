package ai.grazie.code.agents.local.api

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.PromptBuilder
import ai.jetbrains.code.prompt.message.Message.Response as ResponseMessage
import ai.jetbrains.code.prompt.dsl.prompt

interface AgentLLMAPI {
    /**
     * Builds from the current prompt plus body, then stores the result as the new prompt.
     */
    fun update(body: PromptBuilder.() -> Unit): Prompt {
        return prompt(prompt, body).also { prompt = it }
    }

    suspend fun send(): ResponseMessage

    /**
     * Appends the reply, so the next send includes it.
     */
    suspend fun sendAndUpdate(): ResponseMessage {
        val message = send()
        update { message(message) }
        return message
    }

    var prompt: Prompt

    var tools: List<ToolDescriptor>
}
