/*
 * Specializes the generic multi-line completion task for Python by passing its dependencies
 * straight to the base class. It only fixes the Python-tagged task ID and a Python-only language
 * set, which is also reachable without an instance.
 */
package ai.grazie.code.features.python.completion

import ai.grazie.code.features.common.completion.JetAiMultiLineCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.library.code.CodeMultiLineCompleteTask

/**
 * The four constructor arguments reach the base class unchanged, and Path and Document are left
 * generic.
 */
public class PythonAiMultiLineCompletionTask<Path, Document>(documentProvider: DocumentProvider<Path, Document>,
                                                             workspaceProvider: WorkspaceProvider<Path>,
                                                             fileSystemProviderSelect: FileSystemProvider.Select<Path>,
                                                             encoder: TextEncoder)
    : JetAiMultiLineCompletionTask<Path, Document>(
    documentProvider = documentProvider,
    workspaceProvider = workspaceProvider,
    fileSystemProviderSelect = fileSystemProviderSelect,
    encoder = encoder,
) {
    /**
     * Derived by tagging the shared multi-line task name with the Python default tag.
     */
    override val taskID: TaskID = CodeMultiLineCompleteTask.name
        .tag(CodeMultiLineCompleteTask.Jet.Python.Default.tag)

    /**
     * Returns the same set object as the companion, so both stay in step.
     */
    override val supportedLanguages: LanguageSet = Companion.supportedLanguages

    public companion object {
        /**
         * Holds Language.Python and no other language.
         */
        public val supportedLanguages: LanguageSet = LanguageSet.of(Language.Python)
    }
}
