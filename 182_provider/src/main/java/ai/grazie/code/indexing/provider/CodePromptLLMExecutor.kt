package ai.grazie.code.indexing.provider

import ai.jetbrains.code.prompt.dsl.Prompt as ChatPrompt
import ai.jetbrains.code.prompt.dsl.prompt as chatPrompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.llm.LLModel
import ai.jetbrains.code.prompt.params.LLMParams

/**
 * Answers prompts through [executor] (e.g. the AI platform's LLM chat) as a user message to [model], or to the
 * platform model that a call names by its id.
 */
class CodePromptLLMExecutor(
    private val executor: CodePromptExecutor,
    private val model: LLModel = ChatPrompt.DEFAULT_MODEL,
) : LLMExecutor {
    override suspend fun answer(prompt: String, promptLabel: String, overrideModelId: String?, length: Long?): String? {
        val target = overrideModelId?.let { id -> JetBrainsAIModels.all.first { it.id == id } } ?: model
        return executor.execute(chatPrompt(target, promptLabel, LLMParams(maxTokens = length)) { user(prompt) })
    }
}
