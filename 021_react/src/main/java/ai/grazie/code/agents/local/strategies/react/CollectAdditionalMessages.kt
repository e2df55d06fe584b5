/*
 * Turns executed tool calls and their results into extra messages through the configured prefill
 * callback, reading the session's current prompt without changing it.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMReadSession
import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.environment.ReceivedToolResult
import ai.jetbrains.code.prompt.message.Message

internal suspend fun LocalAgentLLMReadSession.collectAdditionalMessages(
    results: List<Pair<Message.Tool.Call, ReceivedToolResult>>,
    config: ReActStrategy.Config,
    context: LocalAgentStageContext,
): List<Message> {
    // Without a prefill callback, or when it returns null, a call adds no messages.
    val messages = results.flatMap { (call, result) ->
        config.prefill?.onToolCall?.let { consumer ->
            consumer(context.environment, prompt, context.stageInput, call, result)
        } ?: emptyList()
    }
    return messages
}
