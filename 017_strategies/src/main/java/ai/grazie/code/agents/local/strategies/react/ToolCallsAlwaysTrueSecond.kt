/*
 * A second tool-call list predicate that likewise returns true for any input.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.jetbrains.code.prompt.message.Message

internal val toolCallsAlwaysTrueSecond: suspend (List<Message.Tool.Call>) -> Boolean = { true }
