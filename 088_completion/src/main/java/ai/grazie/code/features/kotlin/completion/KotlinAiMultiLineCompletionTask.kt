/*
 * Adapts the shared multi-line completion task to Kotlin. The constructor hands its document,
 * workspace and file-system providers and the text encoder straight to
 * JetAiMultiLineCompletionTask. Only the task identifier and the accepted languages are
 * overridden.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.features.common.completion.JetAiMultiLineCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.library.code.CodeMultiLineCompleteTask

public class KotlinAiMultiLineCompletionTask<Path : Any, Document : Any>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    encoder: TextEncoder
) : JetAiMultiLineCompletionTask<Path, Document>(
    documentProvider,
    workspaceProvider,
    fileSystemProviderSelect,
    encoder
) {
    /**
     * The identifier is built with the infix tag call from the multi-line task name and its Jet
     * Kotlin Default tag.
     */
    public override val taskID: TaskID = CodeMultiLineCompleteTask.name tag
            CodeMultiLineCompleteTask.Jet.Kotlin.Default.tag

    /**
     * Reads the companion's set, so callers can check language support without creating an
     * instance. The set covers Kotlin and Kotlin script files.
     */
    public override val supportedLanguages: LanguageSet = Companion.supportedLanguages

    public companion object {
        public val supportedLanguages: LanguageSet = LanguageSet.of(Language.Kotlin, Language.KotlinScript)
    }
}
