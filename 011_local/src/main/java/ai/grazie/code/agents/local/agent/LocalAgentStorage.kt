package ai.grazie.code.agents.local.agent

/** Values that the nodes of one agent run share, by key. */
public class LocalAgentStorage {
    /**
     * Keyed by key name, so setting a key overwrites any value stored under an equal name.
     */
    private val map: MutableMap<String, Any> = mutableMapOf()

    @Suppress("UNCHECKED_CAST")
    public fun <T> get(key: LocalAgentStateKey<T>): T? = map[key.name] as? T

    public fun <T : Any> set(key: LocalAgentStateKey<T>, value: T) {
        map[key.name] = value
    }

    /**
     * Removing a name that is not stored leaves the map unchanged.
     */
    public operator fun minusAssign(key: LocalAgentStateKey<*>) {
        map -= key.name
    }
}
