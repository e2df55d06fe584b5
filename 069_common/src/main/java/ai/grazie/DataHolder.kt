package ai.grazie

import java.util.concurrent.ConcurrentHashMap

/**
 * Holds values of any type under typed keys, e.g. the metrics that scorers attach to a collected context.
 */
open class DataHolder {
    /** A key; two keys are the same key only when they are the same object. */
    open class Key<T>

    private val values = ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: Key<T>): T? = values[key] as T?

    /** Stores [value] under [key]; a null value removes the key. */
    operator fun <T> set(key: Key<T>, value: T?) {
        if (value == null) values.remove(key) else values[key] = value
    }
}
