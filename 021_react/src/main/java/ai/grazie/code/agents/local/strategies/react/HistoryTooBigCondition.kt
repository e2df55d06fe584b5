/*
 * Stage-context condition that reports whether the prompt history exceeds the configured size, by
 * handing IsHistoryTooBig to the stage LLM's readSession.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.environment.ReceivedToolResult

private class HistoryTooBigCondition(
    private val config: ReActStrategy.Config
) : suspend LocalAgentStageContext.(List<ReceivedToolResult>?) -> Boolean {
    override suspend fun invoke(
        stage: LocalAgentStageContext,
        results: List<ReceivedToolResult>?
    ): Boolean {
        // The Boolean from IsHistoryTooBig is returned unchanged, so true means the size check
        // tripped.
        return stage.llm.readSession(
            IsHistoryTooBig(config)
        )
    }
}
