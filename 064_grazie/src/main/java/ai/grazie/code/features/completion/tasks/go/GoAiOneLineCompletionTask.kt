/*
 * Handles one-line AI completion for Go by delegating to a JetAllAiOneLineCompletionTask given the
 * Go language set. All three overridden members forward to that one instance, so the Go task
 * behaves exactly like the shared Jet task apart from the language set it was constructed with.
 */
package ai.grazie.code.features.completion.tasks.go

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.JetAllAiOneLineCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskID

import kotlinx.coroutines.flow.Flow

class GoAiOneLineCompletionTask<Path, Document>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fs: FileSystemProvider.ReadOnly<Path>,
    encoder: TextEncoder
): AiCompletionTask<Path> {
    /**
     * Qualified with Companion because the overriding supportedLanguages property shadows it
     * inside the class, and its getter needs the delegate that does not exist yet.
     */
    private val delegate = JetAllAiOneLineCompletionTask(
        documentProvider, workspaceProvider, fs, encoder, Companion.supportedLanguages
    )

    override val taskID: TaskID
        get() = delegate.taskID

    override val supportedLanguages: LanguageSet
        get() = delegate.supportedLanguages

    /**
     * Returns whatever the delegate produces, null included, without inspecting the arguments.
     */
    override suspend fun prepareParams(
        path: Path, offset: Int, context: Flow<CollectedContext<Path>>
    ): TaskParameters? = delegate.prepareParams(path, offset, context)

    companion object {
        val supportedLanguages = LanguageSet.Completion.Jet.Go
    }
}
