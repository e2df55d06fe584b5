/*
 * Predicate over assistant messages that accepts every message unconditionally.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.jetbrains.code.prompt.message.Message

internal val assistantMessageAlwaysTrue: suspend (Message.Assistant) -> Boolean = { true }
