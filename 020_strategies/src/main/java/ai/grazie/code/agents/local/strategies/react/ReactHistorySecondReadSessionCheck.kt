/*
 * Returns true only when the supplied isTooBig test returns false for the read session's current
 * prompt.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMReadSession
import ai.jetbrains.code.prompt.dsl.Prompt

suspend fun ReactHistorySecondReadSessionCheck(
    session: LocalAgentLLMReadSession,
    isTooBig: (Prompt) -> Boolean,
): Boolean = !isTooBig(session.prompt)
