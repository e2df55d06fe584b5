/*
 * Builds request parameters for the multi-line completion task defined by
 * CodeMultiLineJetAllCompleteTask. prepareParams first resolves the workspace root of the edited
 * file and returns null when there is none. Otherwise it passes the document provider, encoder,
 * caret offset and context flow to prepareCompleteJetParams, along with this task's schema keys
 * and a path-mapping lambda bound to that root.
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
import ai.grazie.model.task.library.v2.code.completion.CodeMultiLineJetAllCompleteTask
import kotlinx.coroutines.flow.Flow

public class JetAllAiMultiLineCompletionTask<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val encoder: TextEncoder, override val supportedLanguages: LanguageSet
) : AiCompletionTask<Path> {
    /**
     * The task identity is this task's name joined with the Default tag through the infix tag
     * function.
     */
    override val taskID: TaskID = CodeMultiLineJetAllCompleteTask.name tag Default.tag

    override suspend fun prepareParams(
        path: Path,
        offset: Int,
        context: Flow<CollectedContext<Path>>
    ): TaskParameters? {
        // Without a root, no relative paths can be formed, so the task yields no parameters.
        val root = workspaceProvider.findWorkspaceRoot(path) ?: return null

        // File paths are sent relative to the workspace root
        return prepareCompleteJetParams(documentProvider, encoder, path, offset, context,
            CodeMultiLineJetAllCompleteTask.Schema.prefix, CodeMultiLineJetAllCompleteTask.Schema.suffix,
            CodeMultiLineJetAllCompleteTask.Schema.filepath, CodeMultiLineJetAllCompleteTask.Schema.context) {
            // The lambda captures the single root found above for the whole call.
            fs.relativize(root, it)
        }
    }
}
