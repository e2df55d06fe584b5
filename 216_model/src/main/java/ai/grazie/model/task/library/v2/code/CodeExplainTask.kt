/*
 * Builds a call of the code explanation task from the selected code, the prefix and suffix text
 * and the language name.
 */
package ai.grazie.model.task.library.v2.code

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.library.v2.Default

public object CodeExplainTask {
    public val name: TaskName = TaskName("code-explain")

    public object Schema {
        public val selection: TaskParameters.Key<String> = TaskParameters.Key.string("selection")
        public val prefix: TaskParameters.Key<String> = TaskParameters.Key.string("prefix")
        public val suffix: TaskParameters.Key<String> = TaskParameters.Key.string("suffix")
        public val language: TaskParameters.Key<String> = TaskParameters.Key.string("language")
    }

    /**
     * Every argument is non-null, so all four keys are always present. An empty prefix or suffix
     * is sent as an empty JSON string rather than left out, because add drops only null values.
     */
    public fun default(selection: String, prefix: String, suffix: String, language: String): TaskCall = TaskCall(name tag Default.tag, TaskParameters.build {
        add(Schema.selection, selection)
        add(Schema.prefix, prefix)
        add(Schema.suffix, suffix)
        add(Schema.language, language)
    })
}
