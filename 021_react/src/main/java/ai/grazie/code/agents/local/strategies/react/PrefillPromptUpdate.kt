package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.jetbrains.code.prompt.dsl.PromptBuilder
import ai.jetbrains.code.prompt.message.Message

// Adds the stage input as a user message, followed by the prefilled messages
internal class PrefillPromptUpdate(
    private val stage: LocalAgentStageContext,
    private val tools: List<Message>,
) : (PromptBuilder) -> Unit {
    override fun invoke(updatePrompt: PromptBuilder) {
        updatePrompt.user(stage.stageInput)
        // The messages are added in list order. With an empty list, only the user message is
        // added.
        for (msg in tools) {
            updatePrompt.message(msg)
        }
    }
}
