/*
 * Represents a set of task ids with membership and union; each factory reduces its input to a
 * name-to-tags map and builds one TaskID per name and tag inside the private Default.
 */
package ai.grazie.model.task.roster

import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskTag

@Deprecated(
    message = """
    Outdated due to introducing Roster V3 API
    
    Issue: JBAI-6654
    Date: 06.09.24
    """,
    replaceWith = ReplaceWith("TaskRosterV3"),
)
public interface TasksRoster {
    public val ids: Set<TaskID>

    public operator fun contains(id: TaskID): Boolean = id in ids

    public operator fun plus(other: TasksRoster): TasksRoster = Default(ids + other.ids)

    public companion object {
        public val empty: TasksRoster = object : TasksRoster {
            override val ids: Set<TaskID> = emptySet()
        }

        public fun of(vararg rosters: TasksRoster?): TasksRoster =
            of(rosters.filterNotNull().flatMap { it.ids }.toSet())

        // Groups ids by name, so ids with name n and tags a, b become n -> {a, b} before of(Map)
        // expands them back.
        public fun of(tasks: Set<TaskID>): TasksRoster =
            tasks.groupBy(TaskID::name).mapValues { (_, tags) -> tags.map { it.tag }.toSet() }.let { grouped -> of(grouped) }

        public fun of(vararg tasks: TaskID): TasksRoster =
            of(tasks.toSet())

        // toMap keeps only the last pair for a repeated name, dropping earlier tag sets.
        public fun of(vararg tasks: Pair<TaskName, Set<TaskTag>>): TasksRoster =
            of(tasks.toMap())

        public fun of(tasks: Map<TaskName, Set<TaskTag>>): TasksRoster =
            tasks.entries.flatMap { (name, tags) ->
                tags.map { tag -> name.tag(tag) }
            }.toSet().let { ids ->
                Default(ids)
            }

        private class Default(override val ids: Set<TaskID>) : TasksRoster
    }
}
