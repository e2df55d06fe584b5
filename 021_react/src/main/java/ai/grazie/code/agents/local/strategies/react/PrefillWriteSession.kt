/*
 * Applies a PrefillPromptUpdate to the write session's prompt, adding the stage input as a user
 * message and then each given message in order.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMWriteSession
import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.jetbrains.code.prompt.message.Message

internal fun LocalAgentLLMWriteSession.writePrefillPrompt(
    stage: LocalAgentStageContext,
    tools: List<Message>,
) {
    updatePrompt(PrefillPromptUpdate(stage, tools))
}
