package ai.grazie.code.agents.micro.utils

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMWriteSession
import ai.grazie.code.agents.local.dsl.extensions.HistoryCompressionStrategy
import ai.grazie.code.agents.tools.registry.prompts.generic.PromptSummarizeInTLDR
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message

/**
 * How code agents compress their history: the whole of it becomes one detailed summary that keeps
 * the user's request, the tools used and what they gave.
 */
public val CODE_AGENT_COMPRESSION: HistoryCompressionStrategy = object : HistoryCompressionStrategy() {
    override suspend fun summarize(session: LocalAgentLLMWriteSession, history: List<Message>): List<Message> =
        if (history.isEmpty()) emptyList() else session.summary(history, PromptSummarizeInTLDR)

    override fun isSummaryRequest(content: String): Boolean = content == PromptSummarizeInTLDR
}

/** Whether a code agent's history is too big: more than 75 messages or 200,000 characters. */
public val CODE_AGENT_TOO_BIG: (Prompt) -> Boolean = { prompt ->
    prompt.messages.size > 75 || prompt.messages.sumOf { it.content.length } > 200_000
}

/** One stage with [tools] followed by the caller's [customTools]. */
public fun getToolRegistry(tools: List<Tool<*, *>>, customTools: List<Tool<*, *>>): ToolRegistry = ToolRegistry {
    stage { (tools + customTools).forEach { tool(it) } }
}
