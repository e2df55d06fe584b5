/*
 * Builds request parameters for the multi-line Jet Kotlin completion task from a file and caret
 * offset. prepareParams resolves the workspace root first, then passes the document, encoder,
 * offset and collected context flow to the shared prepareCompleteJetParams helper. The helper gets
 * this task's schema keys and a path mapper bound to that root.
 */
package ai.grazie.code.features.completion.tasks.kotlin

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
import ai.grazie.model.task.library.v2.code.completion.CodeMultiLineJetKotlinCompleteTask
import kotlinx.coroutines.flow.Flow

class KotlinAiMultiLineCompletionTask<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val encoder: TextEncoder
): AiCompletionTask<Path> {

    /**
     * The name is tagged with the Default tag; this is the same task definition whose Schema keys
     * prepareParams passes on.
     */
    override val taskID: TaskID = CodeMultiLineJetKotlinCompleteTask.name.tag(Default.tag)

    override val supportedLanguages: LanguageSet = KotlinAiMultiLineCompletionTask.supportedLanguages

    override suspend fun prepareParams(
        path: Path,
        offset: Int,
        context: Flow<CollectedContext<Path>>
    ): TaskParameters? {
        // A file with no workspace root gets null, so no parameters are built for it.
        val root = workspaceProvider.findWorkspaceRoot(path) ?: return null

        // The four keys name the prefix, suffix, file path and context fields, and the lambda
        // rewrites each path with fs.relativize against root.
        return prepareCompleteJetParams(
            documentProvider, encoder, path, offset,
            context,
            CodeMultiLineJetKotlinCompleteTask.Schema.prefix, CodeMultiLineJetKotlinCompleteTask.Schema.suffix,
            CodeMultiLineJetKotlinCompleteTask.Schema.filepath, CodeMultiLineJetKotlinCompleteTask.Schema.context
        ) { p -> fs.relativize(root, p) }
    }

    companion object {
        val supportedLanguages: LanguageSet = LanguageSet.Completion.Jet.Kotlin
    }
}
