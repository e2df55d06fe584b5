/*
 * Serves one-line AI completion for C++ by forwarding every member to a
 * JetAllAiOneLineCompletionTask built with the C++ language set. The task ID, the language set and
 * parameter preparation are all read from that single delegate, so the class keeps no other state.
 * It is internal, so only code in its own module can create it.
 */
package ai.grazie.code.features.completion.tasks.cpp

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

internal class CppAiOneLineCompletionTask<Path, Document>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fs: FileSystemProvider.ReadOnly<Path>,
    encoder: TextEncoder
): AiCompletionTask<Path> {
    /**
     * The Companion qualifier is required here: a bare supportedLanguages would resolve to the
     * overriding property below, whose getter reads delegate before it has been assigned.
     */
    private val delegate = JetAllAiOneLineCompletionTask(
        documentProvider, workspaceProvider, fs, encoder, Companion.supportedLanguages
    )

    override val taskID: TaskID
        get() = delegate.taskID

    override val supportedLanguages: LanguageSet
        get() = delegate.supportedLanguages

    /**
     * Path, offset and context reach the delegate unchanged, and a null result from it is returned
     * as is.
     */
    override suspend fun prepareParams(
        path: Path, offset: Int, context: Flow<CollectedContext<Path>>
    ): TaskParameters? = delegate.prepareParams(path, offset, context)

    companion object {
        val supportedLanguages = LanguageSet.Completion.Jet.CPP
    }
}
