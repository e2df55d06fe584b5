/*
 * Builds a call of the code rewrite task, which takes both instructions and a selection, plus
 * prefix, suffix and the language.
 */
package ai.grazie.model.task.library.v2.code

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.library.v2.Default

public object CodeRewriteTask {
    public val name: TaskName = TaskName("code-rewrite")

    public object Schema {
        public val instructions: TaskParameters.Key<String> = TaskParameters.Key.string("instructions")
        public val selection: TaskParameters.Key<String> = TaskParameters.Key.string("selection")
        public val prefix: TaskParameters.Key<String> = TaskParameters.Key.string("prefix")
        public val suffix: TaskParameters.Key<String> = TaskParameters.Key.string("suffix")
        // Named languageName here, not language as in the other code tasks, so a call built with
        // this schema has no parameter called language.
        public val languageName: TaskParameters.Key<String> = TaskParameters.Key.string("languageName")
    }

    /**
     * Sends five keys, all always present, because none of the arguments can be null.
     */
    public fun default(instructions: String, selection: String, prefix: String, suffix: String, languageName: String): TaskCall = TaskCall(name tag Default.tag, TaskParameters.build {
        add(Schema.instructions, instructions)
        add(Schema.selection, selection)
        add(Schema.prefix, prefix)
        add(Schema.suffix, suffix)
        add(Schema.languageName, languageName)
    })
}
