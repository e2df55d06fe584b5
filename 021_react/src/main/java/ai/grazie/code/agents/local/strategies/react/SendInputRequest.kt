package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMWriteSession
import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.jetbrains.code.prompt.message.Message

/**
 * Returns all responses from one request. With a prefill set, the prompt is sent as it stands.
 */
internal suspend fun LocalAgentLLMWriteSession.sendInputRequest(
    config: ReActStrategy.Config,
    context: LocalAgentStageContext,
): List<Message.Response> {
    // The stage input is only added to the prompt when no prefill is configured.
    if (config.prefill == null) {
        updatePrompt(stageInputPromptUpdate(context))
    }
    return requestLLMMultiple()
}
