/*
 * Read-session predicate that applies the configured history size check to the session's prompt.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMReadSession

internal class IsHistoryTooBig(
    private val config: ReActStrategy.Config
) : suspend LocalAgentLLMReadSession.() -> Boolean {
    override suspend operator fun invoke(readSession: LocalAgentLLMReadSession): Boolean {
        // isTooBig() returns a checker function, which is called immediately with the current
        // prompt.
        return config.history.isTooBig()(readSession.prompt)
    }
}
