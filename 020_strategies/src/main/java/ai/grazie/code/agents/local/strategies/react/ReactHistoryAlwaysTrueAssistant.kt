/*
 * Predicate that accepts every assistant message, whatever its content.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.jetbrains.code.prompt.message.Message

suspend fun ReactHistoryAlwaysTrueAssistant(message: Message.Assistant): Boolean = true
