package ai.grazie.code.agents.local.agent.stage

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.llm.AgentLLMAPI
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

/** The conversation of a stage with the LLM: the [prompt] so far and the [tools] offered. */
public class LocalAgentLLMContext internal constructor(
    tools: List<ToolDescriptor>,
    prompt: Prompt,
    internal val api: AgentLLMAPI,
    internal val stage: LocalAgentStageContext,
) {
    public var tools: List<ToolDescriptor> = tools
        internal set

    public var prompt: Prompt = prompt
        internal set

    /** Reads the conversation. */
    public suspend fun <T> readSession(block: suspend LocalAgentLLMReadSession.() -> T): T =
        LocalAgentLLMReadSession(this).block()

    /** Reads, changes and continues the conversation; changes stay when the block ends. */
    public suspend fun <T> writeSession(block: suspend LocalAgentLLMWriteSession.() -> T): T =
        LocalAgentLLMWriteSession(this).block()

    /** The user's credits, if the LLM service tells them. */
    public suspend fun getQuotaInfo(): CodePromptExecutor.Quota? = api.quota()
}
