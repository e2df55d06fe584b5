/*
 * Predicate over tool-call lists that accepts every list, including an empty one.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.jetbrains.code.prompt.message.Message

internal val toolCallsAlwaysTrue: suspend (List<Message.Tool.Call>) -> Boolean = { true }
