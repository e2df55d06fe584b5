/*
 * Builds a call of the documentation generation task from the selected text, the whole document
 * text, an object name and a language id.
 */
package ai.grazie.model.task.library.v2.code.fleet

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.library.v2.Default

public object FleetGenerateDocumentationTask {
    public val name: TaskName = TaskName("fleet-generate-documentation")

    public object Schema {
        public val selectionText: TaskParameters.Key<String> = TaskParameters.Key.string("selectionText")
        public val documentText: TaskParameters.Key<String> = TaskParameters.Key.string("documentText")
        public val objectName: TaskParameters.Key<String> = TaskParameters.Key.string("objectName")
        public val languageId: TaskParameters.Key<String> = TaskParameters.Key.string("languageId")
    }

    public fun default(selectionText: String, documentText: String, objectName: String?, languageId: String): TaskCall = TaskCall(name tag Default.tag, TaskParameters.build {
        add(Schema.selectionText, selectionText)
        add(Schema.documentText, documentText)
        // objectName is the one nullable argument. When it is null, add skips it and the call
        // carries only the other three parameters, so reading it back gives null with getOrNull
        // and throws NoSuchElementException with get.
        add(Schema.objectName, objectName)
        add(Schema.languageId, languageId)
    })
}
