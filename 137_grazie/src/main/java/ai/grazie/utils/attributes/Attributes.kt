package ai.grazie.utils.attributes

/**
 * An immutable set of typed values by key, e.g. the parameters of an LLM call. [put] returns a new
 * set, so a shared instance such as [empty] is never changed.
 */
class Attributes(private val values: Map<Key, Value> = emptyMap()) {
    /**
     * Keys are equal when their fully qualified names are.
     */
    open class Key(val fqdn: String) {
        override fun equals(other: Any?): Boolean = other is Key && other.fqdn == fqdn
        override fun hashCode(): Int = fqdn.hashCode()
        override fun toString(): String = fqdn
    }

    sealed class Value {
        data class Double(val value: kotlin.Double) : Value()
        data class Long(val value: kotlin.Long) : Value()
        data class String(val value: kotlin.String) : Value()

        /** A value given as JSON text. */
        data class Json(val value: kotlin.String) : Value()
    }

    val keys: Array<Key> get() = values.keys.toTypedArray()

    operator fun get(key: Key): Value? = values[key]

    fun put(key: Key, value: Value): Attributes = Attributes(values + (key to value))

    override fun equals(other: Any?): Boolean = other is Attributes && other.values == values
    override fun hashCode(): Int = values.hashCode()
    override fun toString(): String = values.entries.joinToString(prefix = "{", postfix = "}") { "${it.key}=${it.value}" }

    companion object {
        val empty: Attributes = Attributes()
    }
}
