package ai.grazie.model.task.id

import kotlinx.serialization.Serializable

/** The name of a task of the AI platform, whose prompt lives on the server. */
@Serializable
@JvmInline
public value class TaskName(public val name: String) {
    /** The implementation [tag] of this task. */
    public infix fun tag(tag: TaskTag): TaskID = TaskID(this, tag)
}

/** Names one implementation of a task. */
@Serializable
@JvmInline
public value class TaskTag(public val tag: String)

/** A task implementation: its [name] and [tag], written `name:tag`. */
@Serializable
public data class TaskID(val name: TaskName, val tag: TaskTag) {
    val id: String get() = "${name.name}:${tag.tag}"
}
