/*
 * Builds request parameters for the one-line Kotlin completion task. The steps match the
 * multi-line task: find the workspace root or return null, then call prepareCompleteJetParams.
 * Only the task definition differs, and it supplies both the ID and the schema keys.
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
import ai.grazie.model.task.library.v2.code.completion.CodeOneLineKotlinCompleteTask
import kotlinx.coroutines.flow.Flow

class KotlinAiOneLineCompletionTask<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val encoder: TextEncoder
): AiCompletionTask<Path> {

    /**
     * The ID comes from CodeOneLineKotlinCompleteTask tagged with Default. That ties it to the
     * definition whose Schema keys label the parameters below.
     */
    override val taskID: TaskID = CodeOneLineKotlinCompleteTask.name.tag(Default.tag)

    /**
     * Copies the companion value, which is declared the same as the multi-line task's, so callers
     * can read it without an instance.
     */
    override val supportedLanguages: LanguageSet = KotlinAiOneLineCompletionTask.supportedLanguages

    override suspend fun prepareParams(
        path: Path,
        offset: Int,
        context: Flow<CollectedContext<Path>>
    ): TaskParameters? {
        // Without a workspace root there is no base for relative paths, so the method returns null
        // before any document work.
        val root = workspaceProvider.findWorkspaceRoot(path) ?: return null

        // Each path given to the lambda is made relative to root through fs.relativize before it
        // is stored under the filepath or context keys.
        return prepareCompleteJetParams(
            documentProvider, encoder, path, offset,
            context,
            CodeOneLineKotlinCompleteTask.Schema.prefix, CodeOneLineKotlinCompleteTask.Schema.suffix,
            CodeOneLineKotlinCompleteTask.Schema.filepath, CodeOneLineKotlinCompleteTask.Schema.context
        ) { p -> fs.relativize(root, p) }
    }

    companion object {
        val supportedLanguages: LanguageSet = LanguageSet.Completion.Jet.Kotlin
    }
}
