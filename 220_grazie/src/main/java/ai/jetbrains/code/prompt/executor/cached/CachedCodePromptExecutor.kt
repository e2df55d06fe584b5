package ai.jetbrains.code.prompt.executor.cached

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.jetbrains.code.prompt.cache.model.CodePromptCache
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message

/** Answers a prompt from [cache] when it was answered before, else through [nested], and keeps the answer. */
public class CachedCodePromptExecutor(
    private val cache: CodePromptCache,
    private val nested: CodePromptExecutor,
) : CodePromptExecutor {
    override suspend fun execute(prompt: Prompt, tools: List<ToolDescriptor>): List<Message.Response> =
        cache.get(prompt, tools) ?: nested.execute(prompt, tools).also { cache.put(prompt, tools, it) }

    override suspend fun quota(): CodePromptExecutor.Quota? = nested.quota()
}
