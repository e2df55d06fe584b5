/*
 * Returns the only response when exactly one was given; an empty or multi-element list yields
 * null.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.jetbrains.code.prompt.message.Message

suspend fun ReactHistorySingleResponse(stage: LocalAgentStageContext, responses: List<Message.Response>): Message.Response? =
    responses.singleOrNull()
