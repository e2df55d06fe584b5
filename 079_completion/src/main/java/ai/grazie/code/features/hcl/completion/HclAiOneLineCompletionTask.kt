/*
 * Specializes the shared one-line code completion task for HCL: all providers and the encoder pass
 * unchanged to the base class, and only the task ID and language set are fixed here.
 */
package ai.grazie.code.features.hcl.completion

import ai.grazie.code.features.common.completion.JetAiOneLineCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask

class HclAiOneLineCompletionTask<Path : Any, Document : Any>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    encoder: TextEncoder,
) : JetAiOneLineCompletionTask<Path, Document>(
    documentProvider, workspaceProvider, fileSystemProviderSelect, encoder
) {
    companion object {
        /**
         * Kept in the companion so callers can check HCL support without building a task.
         */
        val supportedLanguages = setOf(Language.HCL)
    }

    /**
     * Tags the generic one-line completion task name with the HCL default variant.
     */
    override val taskID: TaskID = CodeOneLineCompleteTask.name.tag(CodeOneLineCompleteTask.Jet.HCL.Default.tag)
    /**
     * Returns the companion set, so instance and static views never differ.
     */
    override val supportedLanguages: Set<Language>
        get() = HclAiOneLineCompletionTask.supportedLanguages
}
