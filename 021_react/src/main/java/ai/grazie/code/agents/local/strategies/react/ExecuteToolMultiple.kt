/*
 * Runs several tool calls, lets the prefill callback turn their results into extra messages, and
 * appends those messages to the prompt.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.environment.ReceivedToolResult
import ai.grazie.code.agents.local.environment.executeTool
import ai.jetbrains.code.prompt.message.Message

internal suspend fun LocalAgentStageContext.executeToolMultiple(
    calls: List<Message.Tool.Call>,
    config: ReActStrategy.Config,
): List<ReceivedToolResult> {
    // Calls run one after another in list order, and all of them finish before any message is
    // collected.
    val results = calls.map { call -> call to environment.executeTool(call) }
    val additional = llm.readSession {
        collectAdditionalMessages(results, config, this@executeToolMultiple)
    }
    // The collected messages are written in a separate write session after the read session ends.
    llm.writeSession {
        appendAdditionalMessages(additional)
    }
    // Results come back in the same order as calls.
    return results.map { it.second }
}
