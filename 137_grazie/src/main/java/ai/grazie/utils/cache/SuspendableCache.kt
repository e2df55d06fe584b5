package ai.grazie.utils.cache

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A cache that coroutines share. It keeps at most [capacity] entries, dropping the least recently
 * used, and forgets an entry [timeToLiveMillis] after it was put (never when null).
 */
class SuspendableCache<K, V> internal constructor(private val capacity: Int, private val timeToLiveMillis: Long?) {
    private class Entry<V>(val value: V, val putAt: Long)

    private val mutex = Mutex()
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)

    suspend fun get(key: K): V? = mutex.withLock {
        val entry = entries[key] ?: return null
        if (timeToLiveMillis != null && System.currentTimeMillis() - entry.putAt >= timeToLiveMillis) {
            entries.remove(key)
            return null
        }
        entry.value
    }

    suspend fun put(key: K, value: V): Unit = mutex.withLock {
        entries[key] = Entry(value, System.currentTimeMillis())
        if (entries.size > capacity) entries.remove(entries.keys.first())
    }
}

object Caching {
    fun <K, V> suspendable(capacity: Int, timeToLiveMillis: Long? = null): SuspendableCache<K, V> =
        SuspendableCache(capacity, timeToLiveMillis)
}
