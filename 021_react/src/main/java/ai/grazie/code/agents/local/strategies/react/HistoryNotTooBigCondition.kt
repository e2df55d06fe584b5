/*
 * Stage-context condition that reports whether the prompt history is within the configured size,
 * by handing IsHistoryNotTooBig to the stage LLM's readSession.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.environment.ReceivedToolResult

private class HistoryNotTooBigCondition(
    private val config: ReActStrategy.Config
) : suspend LocalAgentStageContext.(List<ReceivedToolResult>?) -> Boolean {
    override suspend fun invoke(
        stage: LocalAgentStageContext,
        results: List<ReceivedToolResult>?
    ): Boolean {
        // The Boolean from IsHistoryNotTooBig is returned as is, so true means the size check did
        // not trip.
        return stage.llm.readSession(
            IsHistoryNotTooBig(config)
        )
    }
}
