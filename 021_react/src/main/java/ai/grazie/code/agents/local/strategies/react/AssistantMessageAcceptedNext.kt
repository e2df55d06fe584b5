/*
 * Suspending predicate that accepts every assistant message, always returning true regardless of
 * content.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.jetbrains.code.prompt.message.Message

private class AssistantMessageAcceptedNext : suspend (Message.Assistant) -> Boolean {
    override suspend fun invoke(message: Message.Assistant): Boolean = true
}
