/*
 * Provides one-line AI completion for CSS through a shared JetAllAiOneLineCompletionTask created
 * with the CSS language set. The class adds no logic of its own: its task ID, its languages and
 * its prepareParams all come from the one delegate it builds at construction time.
 */
package ai.grazie.code.features.completion.tasks.css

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

class CssAiOneLineCompletionTask<Path, Document>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fs: FileSystemProvider.ReadOnly<Path>,
    encoder: TextEncoder
): AiCompletionTask<Path> {
    /**
     * Companion must be named: the unqualified name means the override below, whose getter would
     * dereference the delegate being initialised on this very line.
     */
    private val delegate = JetAllAiOneLineCompletionTask(
        documentProvider, workspaceProvider, fs, encoder, Companion.supportedLanguages
    )

    override val taskID: TaskID
        get() = delegate.taskID

    override val supportedLanguages: LanguageSet
        get() = delegate.supportedLanguages

    /**
     * The suspend call passes its arguments straight through, so any context collection or
     * encoding happens inside the delegate.
     */
    override suspend fun prepareParams(
        path: Path, offset: Int, context: Flow<CollectedContext<Path>>
    ): TaskParameters? = delegate.prepareParams(path, offset, context)

    companion object {
        val supportedLanguages = LanguageSet.Completion.Jet.CSS
    }
}
