/*
 * Specializes the generic one-line completion task for Python, matching the multi-line variant. It
 * overrides only the task ID and the supported languages, and the language set is also exposed
 * through the companion for use without constructing the task.
 */
package ai.grazie.code.features.python.completion

import ai.grazie.code.features.common.completion.JetAiOneLineCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask

/**
 * Every argument is forwarded by name to the base constructor without being transformed.
 */
public class PythonAiOneLineCompletionTask<Path, Document>(documentProvider: DocumentProvider<Path, Document>,
                                                           workspaceProvider: WorkspaceProvider<Path>,
                                                           fileSystemProviderSelect: FileSystemProvider.Select<Path>,
                                                           encoder: TextEncoder,)
    : JetAiOneLineCompletionTask<Path, Document>(
    documentProvider = documentProvider,
    workspaceProvider = workspaceProvider,
    fileSystemProviderSelect = fileSystemProviderSelect,
    encoder = encoder,
) {
    /**
     * Tagging the one-line task name with the Python default tag gives the ID for this task.
     */
    override val taskID: TaskID = CodeOneLineCompleteTask.name
        .tag(CodeOneLineCompleteTask.Jet.Python.Default.tag)

    /**
     * Delegates to the companion's set, which contains only Python.
     */
    override val supportedLanguages: LanguageSet = Companion.supportedLanguages

    public companion object {
        public val supportedLanguages: LanguageSet = LanguageSet.of(Language.Python)
    }
}
