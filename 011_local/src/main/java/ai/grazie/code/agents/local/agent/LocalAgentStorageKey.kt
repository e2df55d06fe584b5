package ai.grazie.code.agents.local.agent

/** Names a value of type [T] in [LocalAgentStorage]. */
public open class LocalAgentStorageKey<T>(public val name: String)

public typealias LocalAgentStateKey<T> = LocalAgentStorageKey<T>
