package ai.grazie.model.task.library.v2

import ai.grazie.model.task.id.TaskTag

/** The default implementation of a task. */
public object Default {
    public val tag: TaskTag = TaskTag("default")
}
