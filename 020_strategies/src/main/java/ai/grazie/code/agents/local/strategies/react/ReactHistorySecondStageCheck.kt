/*
 * Opens a read session on the stage's LLM and reports whether its prompt is within size,
 * delegating to the second read-session check.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.environment.ReceivedToolResult
import ai.jetbrains.code.prompt.dsl.Prompt

suspend fun ReactHistorySecondStageCheck(
    stage: LocalAgentStageContext,
    results: List<ReceivedToolResult>,
    isTooBig: (Prompt) -> Boolean,
): Boolean = stage.llm.readSession {
    ReactHistorySecondReadSessionCheck(this, isTooBig)
}
