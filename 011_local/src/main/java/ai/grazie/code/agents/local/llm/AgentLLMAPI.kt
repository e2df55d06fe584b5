package ai.grazie.code.agents.local.llm

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message

/** The LLM that local agents talk to. */
public interface AgentLLMAPI {
    /** The LLM's answers to [prompt], offered [tools]: text and tool calls. */
    public suspend fun send(prompt: Prompt, tools: List<ToolDescriptor>): List<Message.Response>

    /** The user's credits, if the service tells them. */
    public suspend fun quota(): CodePromptExecutor.Quota?
}
