package ai.grazie.code.agents.local.agent

internal class LocalAgentStateStorageMap {
    /**
     * Keyed by key name, so setting a key overwrites any value stored under an equal name.
     */
    private val map: MutableMap<String, Any> = mutableMapOf()

    fun <T> get(key: LocalAgentStateKey<T>): T? = map[key.name] as? T

    fun <T : Any> set(key: LocalAgentStateKey<T>, value: T) {
        map[key.name] = value
    }

    /**
     * Removing a name that is not stored leaves the map unchanged.
     */
    operator fun minusAssign(key: LocalAgentStateKey<*>) {
        map -= key.name
    }
}
