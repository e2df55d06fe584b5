/*
 * Adds the given messages to the write session's prompt by passing an update built from them to
 * updatePrompt.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMWriteSession
import ai.jetbrains.code.prompt.message.Message

internal suspend fun LocalAgentLLMWriteSession.appendAdditionalMessages(
    additional: List<Message>,
) {
    updatePrompt(additionalPromptUpdate(additional))
}
