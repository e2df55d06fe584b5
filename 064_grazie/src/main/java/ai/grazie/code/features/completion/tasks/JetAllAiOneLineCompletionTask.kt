/*
 * Builds request parameters for the one-line completion task defined by
 * CodeOneLineAllCompleteTask. prepareParams follows the same path as the multi-line variant: it
 * locates the workspace root, returns null when none exists, and otherwise delegates to
 * prepareCompleteJetParams with this task's schema keys and a lambda that relativizes paths
 * against that root.
 */
package ai.grazie.code.features.completion.tasks

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.library.v2.Default
import ai.grazie.model.task.library.v2.code.completion.CodeOneLineAllCompleteTask
import kotlinx.coroutines.flow.Flow

public class JetAllAiOneLineCompletionTask<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val encoder: TextEncoder, override val supportedLanguages: LanguageSet
) : AiCompletionTask<Path> {

    /**
     * The identity pairs the one-line task name with the Default tag, so it differs from the
     * multi-line task only by name.
     */
    override val taskID: TaskID = CodeOneLineAllCompleteTask.name tag Default.tag

    override suspend fun prepareParams(
        path: Path,
        offset: Int,
        context: Flow<CollectedContext<Path>>
    ): TaskParameters? {
        // A file outside any workspace gets null here instead of parameters.
        val root = workspaceProvider.findWorkspaceRoot(path) ?: return null

        // File paths are sent relative to the workspace root
        return prepareCompleteJetParams(documentProvider, encoder, path, offset, context,
            CodeOneLineAllCompleteTask.Schema.prefix, CodeOneLineAllCompleteTask.Schema.suffix,
            CodeOneLineAllCompleteTask.Schema.filepath, CodeOneLineAllCompleteTask.Schema.context) {
            // The root captured here is fixed for this one call.
            fs.relativize(root, it)
        }
    }
}
