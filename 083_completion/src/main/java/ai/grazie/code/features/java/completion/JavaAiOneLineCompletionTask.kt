/*
 * Java one-line code completion task: it passes its document, workspace and file-system providers
 * and text encoder unchanged to the JetAiOneLineCompletionTask base, and sets only the task
 * identifier and the languages it accepts.
 */
package ai.grazie.code.features.java.completion

import ai.grazie.code.features.common.completion.JetAiOneLineCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask

class JavaAiOneLineCompletionTask<Path, Document>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    encoder: TextEncoder
) : JetAiOneLineCompletionTask<Path, Document>(
    documentProvider,
    workspaceProvider,
    fileSystemProviderSelect,
    encoder
) {
    /**
     * The identifier joins the one-line completion task name with the Java default tag through the
     * infix tag call.
     */
    override val taskID: TaskID = CodeOneLineCompleteTask.name tag CodeOneLineCompleteTask.Jet.Java.Default.tag

    /**
     * Returns the companion's set, so callers can read the supported languages without building a
     * task.
     */
    override val supportedLanguages: LanguageSet = Companion.supportedLanguages

    companion object {
        /**
         * The set holds Java only.
         */
        val supportedLanguages: LanguageSet = LanguageSet.of(Language.Java)
    }
}
