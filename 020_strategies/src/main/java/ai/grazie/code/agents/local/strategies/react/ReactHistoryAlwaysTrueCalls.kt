/*
 * Predicate that accepts any list of tool calls, including an empty one.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.jetbrains.code.prompt.message.Message

suspend fun ReactHistoryAlwaysTrueCalls(calls: List<Message.Tool.Call>): Boolean = true
