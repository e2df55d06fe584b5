/*
 * Wraps a JetAllAiOneLineCompletionTask configured with the C# language set, so C# one-line
 * completion reuses the shared Jet logic. Each overridden member reads straight through to that
 * delegate, so the ID and languages reported here always match the ones the delegate uses when
 * preparing parameters.
 */
package ai.grazie.code.features.completion.tasks.csharp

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

class CSharpAiOneLineCompletionTask<Path, Document>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fs: FileSystemProvider.ReadOnly<Path>,
    encoder: TextEncoder
): AiCompletionTask<Path> {
    /**
     * Referring to Companion explicitly avoids the member property of the same name, which would
     * call delegate while it is still unset during construction.
     */
    private val delegate = JetAllAiOneLineCompletionTask(
        documentProvider, workspaceProvider, fs, encoder, Companion.supportedLanguages
    )

    override val taskID: TaskID
        get() = delegate.taskID

    override val supportedLanguages: LanguageSet
        get() = delegate.supportedLanguages

    /**
     * Parameter preparation is fully delegated, including its null result when no parameters can
     * be built.
     */
    override suspend fun prepareParams(
        path: Path, offset: Int, context: Flow<CollectedContext<Path>>
    ): TaskParameters? = delegate.prepareParams(path, offset, context)

    companion object {
        val supportedLanguages = LanguageSet.Completion.Jet.CSharp
    }
}
