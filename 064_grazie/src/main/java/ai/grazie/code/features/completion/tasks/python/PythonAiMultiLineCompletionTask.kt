/*
 * Builds request parameters for multi-line Python code completion. taskID picks the multi-line
 * Python task, and supportedLanguages limits it to Python. prepareParams first resolves the
 * workspace root for the file, then passes the document, cursor offset and collected context flow
 * to the shared prepareCompleteJetParams. It supplies this task's schema keys and a root-relative
 * path mapper. Only the providers given to the constructor are held, so each call depends on their
 * current state.
 */
package ai.grazie.code.features.completion.tasks.python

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
import ai.grazie.model.task.library.v2.code.completion.CodeMultiLineJetPythonCompleteTask

import kotlinx.coroutines.flow.Flow

public class PythonAiMultiLineCompletionTask<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val encoder: TextEncoder,
) : AiCompletionTask<Path> {
    public companion object {
        public val supportedLanguages: LanguageSet = LanguageSet.Completion.Jet.Python
    }

    /**
     * Tags the multi-line Python task name with Default.tag to form the identifier.
     */
    override val taskID: TaskID = CodeMultiLineJetPythonCompleteTask.name.tag(Default.tag)

    /**
     * Mirrors the companion value so the static check and the interface property give the same
     * Python set.
     */
    override val supportedLanguages: LanguageSet = PythonAiMultiLineCompletionTask.supportedLanguages

    override suspend fun prepareParams(path: Path, offset: Int, context: Flow<CollectedContext<Path>>): TaskParameters? {
        // With no workspace root, no path can be made relative, so no parameters are produced and
        // null is returned.
        val root = workspaceProvider.findWorkspaceRoot(path) ?: return null
        // The trailing lambda lets the helper turn any path into one relative to the root found
        // above, using the read-only file system.
        return prepareCompleteJetParams(
            documentProvider, encoder, path, offset, context,
            CodeMultiLineJetPythonCompleteTask.Schema.prefix,
            CodeMultiLineJetPythonCompleteTask.Schema.suffix,
            CodeMultiLineJetPythonCompleteTask.Schema.filepath,
            CodeMultiLineJetPythonCompleteTask.Schema.context,
        ) { fs.relativize(root, it) }
    }
}
