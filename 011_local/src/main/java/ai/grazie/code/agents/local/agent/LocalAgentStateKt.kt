/*
 * Creates a typed state key named `name`, as an anonymous LocalAgentStateKey subclass.
 */
package ai.grazie.code.agents.local.agent

fun <T> createAgentStateKey(name: String): LocalAgentStateKey<T> = object : LocalAgentStateKey<T>(name) {}
