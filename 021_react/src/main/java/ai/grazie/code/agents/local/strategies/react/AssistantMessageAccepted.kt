/*
 * Suspending predicate that accepts every assistant message, returning true without inspecting it.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.jetbrains.code.prompt.message.Message

private class AssistantMessageAccepted : suspend (Message.Assistant) -> Boolean {
    override suspend fun invoke(message: Message.Assistant): Boolean = true
}
