package ai.grazie.model.task.roster.v3

import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskTag
import kotlinx.serialization.Serializable

/**
 * Roster consisting of all the known tasks for development purposes.
 */
public sealed interface TaskRosterDev {
    /**
     * Tasks with [all implementations][DevTask.ImplementationDescription]
     */
    public val tasks: Set<DevTask>

    /**
     * @param implementations all the implementations of the task.
     */
    @Serializable
    public data class DevTask(
        public val name: TaskName,
        public val description: String,
        public val isExperimental: Boolean,
        public val implementations: List<ImplementationDescription>,
    ) {
        /**
         * Describes a particular implementation
         */
        @Serializable
        public data class ImplementationDescription(
            public val implementationName: TaskTag,
            public val isExperimental: Boolean
        )
    }

    public companion object {
        /**
         * The only public way to build a roster, since the sealed interface admits no
         * implementations from other modules. The set is stored as given, without copying.
         */
        public fun of(tasks: Set<DevTask>): TaskRosterDev {
            return Dev(tasks)
        }

        /**
         * Not a data class, so two rosters holding equal task sets still compare unequal.
         */
        private class Dev(override val tasks: Set<DevTask>) : TaskRosterDev
    }
}
