/*
 * Builds a call of the snippet language conversion task, which is given a snippet with its
 * sourceLang and targetLang.
 */
package ai.grazie.model.task.library.v2.code

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.library.v2.Default

public object CodeConvertSnippetLangTask {
    public val name: TaskName = TaskName("code-convert-snippet-lang")

    public object Schema {
        public val sourceLang: TaskParameters.Key<String> = TaskParameters.Key.string("sourceLang")
        public val targetLang: TaskParameters.Key<String> = TaskParameters.Key.string("targetLang")
        public val snippet: TaskParameters.Key<String> = TaskParameters.Key.string("snippet")
    }

    /**
     * The call's TaskID reads code-convert-snippet-lang:default, and each string is stored as a
     * JSON string under its key's name. None of the arguments can be null, so all three parameters
     * are always sent.
     */
    public fun default(sourceLang: String, targetLang: String, snippet: String): TaskCall = TaskCall(name tag Default.tag, TaskParameters.build {
        add(Schema.sourceLang, sourceLang)
        add(Schema.targetLang, targetLang)
        add(Schema.snippet, snippet)
    })
}
