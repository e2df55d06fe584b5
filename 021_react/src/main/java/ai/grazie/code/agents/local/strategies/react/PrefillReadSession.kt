package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMReadSession
import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.strategies.react.ReActStrategy.Config

// Asks the prefill config for the messages to add at the start of the stage
internal suspend fun LocalAgentLLMReadSession.readPrefillTools(
    config: Config,
    stage: LocalAgentStageContext,
) = with(config.prefill!!) {
    // Throws a NullPointerException when config.prefill is null, so call this only when prefill is
    // set.
    stage.environment.onStart(prompt, stage.stageInput)
}
