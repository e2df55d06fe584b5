/*
 * Suspending predicate that accepts any list of tool calls, including an empty one.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.jetbrains.code.prompt.message.Message

private class ToolCallsAcceptedNext : suspend (List<Message.Tool.Call>) -> Boolean {
    override suspend fun invoke(calls: List<Message.Tool.Call>): Boolean = true
}
