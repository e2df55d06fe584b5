/*
 * Exposes a set of named, described tasks; the factory wraps the given set in a private Base, and
 * only Task carries serialization support.
 */
package ai.grazie.model.task.roster.v3

import ai.grazie.model.task.id.TaskName
import kotlinx.serialization.Serializable

public interface TaskRoster {
    public val tasks: Set<Task>

    public companion object {
        public fun of(tasks: Set<Task>): TaskRoster = Base(tasks = tasks)

        private class Base(override val tasks: Set<Task>) : TaskRoster
    }

    @Serializable
    public data class Task(val name: TaskName, val description: String)
}
