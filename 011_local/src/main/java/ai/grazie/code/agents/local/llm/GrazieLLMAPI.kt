/*
 * Forwards an agent's prompt and offered tools to a prompt executor, logging the prompt at debug
 * level first, and passes quota queries straight through.
 */
package ai.grazie.code.agents.local.llm

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message

/** Sends the agents' prompts through [executor]. */
public class GrazieLLMAPI(
    private val executor: CodePromptExecutor
) : AgentLLMAPI {
    override suspend fun send(prompt: Prompt, tools: List<ToolDescriptor>): List<Message.Response> {
        logger.debug { "Sending prompt to LLM: $prompt" }
        // The executor's responses are returned as they are, with no filtering or retry here.
        return executor.execute(prompt, tools)
    }

    override suspend fun quota(): CodePromptExecutor.Quota? = executor.quota()

    private companion object {
        private val logger: MPPLogger = LoggerFactory.create(GrazieLLMAPI::class.simpleName!!)
    }
}
