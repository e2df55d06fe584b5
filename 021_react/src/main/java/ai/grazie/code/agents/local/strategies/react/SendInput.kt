/*
 * Opens a write session on the stage's LLM, runs sendInputRequest in it and returns its list of
 * responses.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.jetbrains.code.prompt.message.Message

internal suspend fun LocalAgentStageContext.sendInput(config: ReActStrategy.Config): List<Message.Response> {
    return llm.writeSession {
        sendInputRequest(config, this@sendInput)
    }
}
