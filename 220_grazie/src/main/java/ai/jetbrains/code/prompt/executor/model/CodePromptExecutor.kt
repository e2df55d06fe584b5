package ai.jetbrains.code.prompt.executor.model

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.llm.LLModel
import ai.jetbrains.code.prompt.message.Message

/** Sends prompts to an LLM. */
public interface CodePromptExecutor {
    /** The LLM's answers to [prompt]: text and calls of the offered [tools]. */
    public suspend fun execute(prompt: Prompt, tools: List<ToolDescriptor>): List<Message.Response>

    /** The LLM's text answer to [prompt], offered no tools. */
    public suspend fun execute(prompt: Prompt): String =
        execute(prompt, emptyList()).filterIsInstance<Message.Assistant>().joinToString("") { it.content }

    /** Sends [prompt] to [model] instead of the prompt's own. */
    public suspend fun execute(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>): List<Message.Response> =
        execute(prompt.copy(model = model), tools)

    /** The user's credits, or null when the service does not tell them. */
    public suspend fun quota(): Quota?

    /** Credits: [spent] of [max], [current] left. */
    public data class Quota(val spent: Double, val max: Double, val current: Double)
}
