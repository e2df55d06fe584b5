package ai.grazie.code.agents.local.agent.stage

import ai.jetbrains.code.prompt.dsl.PromptBuilder
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.message.Message

/** Changes the stage's conversation and asks the LLM to continue it. */
public class LocalAgentLLMWriteSession internal constructor(context: LocalAgentLLMContext) : LocalAgentLLMReadSession(context) {
    /** Adds the messages that [body] builds. */
    public fun updatePrompt(body: PromptBuilder.() -> Unit) {
        context.prompt = prompt(context.prompt, body)
    }

    /** Replaces the prompt with what [body] makes of it. */
    public fun rewritePrompt(body: (Prompt) -> Prompt) {
        context.prompt = body(context.prompt)
    }

    /**
     * Asks the LLM to continue and adds its answer to the prompt: its first tool call if it made
     * any (the others are dropped, as only one is run), else its text.
     */
    public suspend fun requestLLM(): Message.Response {
        val responses = request()
        val response = responses.firstOrNull { it is Message.Tool.Call } ?: responses.first()
        updatePrompt { message(response) }
        return response
    }

    /** Asks the LLM to continue and adds all its answers, text and tool calls, to the prompt. */
    public suspend fun requestLLMMultiple(): List<Message.Response> {
        val responses = request()
        updatePrompt { messages(responses) }
        return responses
    }

    /** [requestLLM] with no tools offered. */
    internal suspend fun requestLLMWithoutTools(): Message.Response {
        val tools = context.tools
        context.tools = emptyList()
        try {
            return requestLLM()
        } finally {
            context.tools = tools
        }
    }

    private suspend fun request(): List<Message.Response> {
        val stage = context.stage
        val prompt = context.prompt
        val tools = context.tools
        stage.pipeline.onBeforeLLMCall(stage, prompt, tools)
        val responses = context.api.send(prompt, tools)
        stage.pipeline.onAfterLLMCall(stage, prompt, responses, tools)
        return responses
    }
}
