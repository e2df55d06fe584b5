/*
 * Read-session predicate that returns the inverse of the configured history size check on the
 * session's prompt.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMReadSession

internal class IsHistoryNotTooBig(
    private val config: ReActStrategy.Config
) : suspend LocalAgentLLMReadSession.() -> Boolean {
    override suspend operator fun invoke(readSession: LocalAgentLLMReadSession): Boolean {
        // isTooBig() yields a function that is then applied to the prompt, and the leading ! flips
        // its verdict.
        return !(config.history.isTooBig()((readSession.prompt)))
    }
}
