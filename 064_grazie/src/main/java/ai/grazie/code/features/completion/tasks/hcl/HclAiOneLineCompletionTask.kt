/*
 * Builds request parameters for one-line HCL completion itself, instead of wrapping a shared task.
 * prepareParams first looks up the workspace root of the edited file and then hands the document
 * provider, encoder, position, context flow and the four schema fields of the HCL task to
 * prepareCompleteJetParams. It also passes a callback that turns file paths into paths relative to
 * that root. The task ID and the language set are fixed values set at construction.
 */
package ai.grazie.code.features.completion.tasks.hcl

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.prepareCompleteJetParams
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.library.v2.Default
import ai.grazie.model.task.library.v2.code.completion.CodeOneLineHclCompleteTask

import kotlinx.coroutines.flow.Flow

class HclAiOneLineCompletionTask<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val encoder: TextEncoder,
) : AiCompletionTask<Path> {
    /**
     * The ID is the HCL one-line task's name, tagged with the default tag.
     */
    override val taskID: TaskID = CodeOneLineHclCompleteTask.name.tag(Default.tag)
    override val supportedLanguages = Companion.supportedLanguages

    override suspend fun prepareParams(
        path: Path, offset: Int, context: Flow<CollectedContext<Path>>
    ): TaskParameters? {
        // When the file has no workspace root, no relative path can be formed, so no parameters
        // are built and the caller receives null.
        val root = workspaceProvider.findWorkspaceRoot(path) ?: return null
        // The schema fields are passed in prefix, suffix, filepath, context order, and the
        // relativePath lambda captures this root, so every path it receives is relativised against
        // the same workspace root.
        return prepareCompleteJetParams(documentProvider, encoder,
            path, offset, context,
            CodeOneLineHclCompleteTask.Schema.prefix,
            CodeOneLineHclCompleteTask.Schema.suffix,
            CodeOneLineHclCompleteTask.Schema.filepath,
            CodeOneLineHclCompleteTask.Schema.context,
            relativePath = { fs.relativize(root, it) },
        )
    }

    companion object {
        val supportedLanguages = LanguageSet.Completion.Jet.HCL
    }
}
