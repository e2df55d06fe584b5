/*
 * Builds request parameters for one-line AI completion of Java code. It first finds the workspace
 * root of the edited file, then passes the document, offset and collected context to
 * prepareCompleteJetParams. With them go the schema fields of one completion task and a way to
 * turn paths into root-relative ones.
 */
package ai.grazie.code.features.completion.tasks.java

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
import ai.grazie.model.task.library.v2.code.completion.CodeOneLineKotlinCompleteTask

import kotlinx.coroutines.flow.Flow

internal class JavaAiOneLineCompletionTask<Path : Any, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val encoder: TextEncoder,
) : AiCompletionTask<Path> {
    /**
     * The infix tag call joins the task's name with the default tag; prepareParams uses schema
     * fields from the same task.
     */
    override val taskID: TaskID = CodeOneLineKotlinCompleteTask.name tag Default.tag
    override val supportedLanguages: LanguageSet = Companion.supportedLanguages

    companion object {
        val supportedLanguages = LanguageSet.Completion.Jet.java
    }

    override suspend fun prepareParams(
        path: Path, offset: Int, context: Flow<CollectedContext<Path>>,
    ): TaskParameters? {
        // Without a workspace root, no relative path can be formed, so null is returned and no
        // parameters are built.
        val root = workspaceProvider.findWorkspaceRoot(path) ?: return null
        // The trailing lambda makes each path relative to the root found above.
        return prepareCompleteJetParams(
            documentProvider, encoder, path, offset, context,
            CodeOneLineKotlinCompleteTask.Schema.prefix,
            CodeOneLineKotlinCompleteTask.Schema.suffix,
            CodeOneLineKotlinCompleteTask.Schema.filepath,
            CodeOneLineKotlinCompleteTask.Schema.context,
        ) { fs.relativize(root, it) }
    }
}
