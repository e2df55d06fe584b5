package ai.grazie.model.cloud

/**
 * HTTP headers: each name maps to its values in the order they were added. Names are matched
 * case-insensitively, as HTTP requires.
 */
class HeaderCollection {
    private val values = LinkedHashMap<String, MutableList<String>>()

    fun add(name: String, value: String) {
        val key = values.keys.firstOrNull { it.equals(name, ignoreCase = true) } ?: name
        values.getOrPut(key) { mutableListOf() }.add(value)
    }

    operator fun get(name: String): List<String>? =
        values.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    fun toMap(): Map<String, List<String>> = values.mapValues { it.value.toList() }

    companion object {
        fun empty(): HeaderCollection = HeaderCollection()
    }
}

fun HeaderCollection.Companion.of(headers: Map<String, List<String>>): HeaderCollection =
    HeaderCollection().apply { headers.forEach { (name, list) -> list.forEach { add(name, it) } } }

fun HeaderCollection.Companion.of(vararg headers: Pair<String, List<String>>): HeaderCollection = of(headers.toMap())
