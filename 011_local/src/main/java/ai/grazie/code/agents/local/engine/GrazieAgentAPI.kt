package ai.grazie.code.agents.local.engine

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.api.AgentLLMAPI
import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message.Response as ResponseMessage
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

public class GrazieAgentAPI(
    private val executor: CodePromptExecutor
) : AgentLLMAPI {
    /**
     * Must be assigned before send(); reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var prompt: Prompt

    override var tools: List<ToolDescriptor> = emptyList()

    /**
     * Recomputed on every access, so a new tools list is picked up on the next send().
     */
    private val functions: List<LLMFunction>
        get() = tools.map { tool -> LLMFunction(tool.name, tool.description, tool.toLLMFunctionParameters()) }

    override suspend fun send(): ResponseMessage {
        logger.debug { "Sending prompt to LLM: $prompt" }
        return executor.execute(prompt, functions)
    }

    companion object {
        private val logger: MPPLogger = LoggerFactory.create(GrazieAgentAPI::class.simpleName!!)
    }
}
