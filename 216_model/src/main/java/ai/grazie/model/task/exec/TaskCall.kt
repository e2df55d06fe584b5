package ai.grazie.model.task.exec

import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.id.TaskID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** The parameters of a task call, each a JSON value by name. */
public open class TaskParameters(public val values: Map<String, JsonElement>) {
    public operator fun <T> get(key: Key<T>): T = getOrNull(key) ?: throw NoSuchElementException("No task parameter ${key.name}")

    public fun <T> getOrNull(key: Key<T>): T? = values[key.name]?.let { Json.decodeFromJsonElement(key.serializer, it) }

    /** A parameter [name] whose values are written by [serializer]. */
    public class Key<T>(public val name: String, public val serializer: KSerializer<T>) {
        public companion object {
            public fun string(name: String): Key<String> = Key(name, String.serializer())
        }
    }

    public class Builder {
        private val values = linkedMapOf<String, JsonElement>()

        /** Sets [key] to [value]; a null value leaves the parameter out. */
        public fun <T> add(key: Key<T>, value: T?) {
            if (value != null) values[key.name] = Json.encodeToJsonElement(key.serializer, value)
        }

        public fun build(): TaskParameters = TaskParameters(values)
    }

    override fun equals(other: Any?): Boolean = other is TaskParameters && other.values == values
    override fun hashCode(): Int = values.hashCode()
    override fun toString(): String = values.toString()

    public companion object {
        public fun build(body: Builder.() -> Unit): TaskParameters = Builder().apply(body).build()
    }
}

/** A call of the task implementation [solving] with [parameters]. */
public data class TaskCall(val solving: TaskID, val parameters: TaskParameters)

/** Runs task calls and streams their answers. */
public typealias StreamDataTasksExecutor = SuspendableTasksService
