package ai.grazie.cloud.labels

import ai.grazie.cloud.config.Area

/**
 * A named value that describes a call, e.g. for its log lines; [putInMDC] labels go into the
 * logging context.
 */
open class Label<T>(val name: String, val putInMDC: Boolean = true)

/**
 * The labels of one call.
 */
class LabelsStorage {
    private val values = LinkedHashMap<Label<*>, Any?>()

    val labels: Map<Label<*>, Any?> get() = values

    operator fun <T> set(label: Label<T>, value: T?) {
        values[label] = value
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(label: Label<T>): T? = values[label] as T?
}

object AreaLabel : Label<Area>("area") {
    fun setArea(storage: LabelsStorage, area: Area) {
        storage[this] = area
    }
}

object GrazieAgentNameLabel : Label<String>("grazie_agent_name") {
    fun LabelsStorage.setGrazieAgentName(name: String) {
        this[GrazieAgentNameLabel] = name
    }
}

object GrazieAgentVersionLabel : Label<String>("grazie_agent_version") {
    fun LabelsStorage.setGrazieAgentVersion(version: String) {
        this[GrazieAgentVersionLabel] = version
    }
}
