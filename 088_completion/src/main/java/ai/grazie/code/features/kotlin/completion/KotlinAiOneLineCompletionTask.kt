/*
 * Does the same for single-line completion on top of JetAiOneLineCompletionTask. Its constructor
 * forwards the same four arguments, and the class overrides only the identifier and languages.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.features.common.completion.JetAiOneLineCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask

public class KotlinAiOneLineCompletionTask<Path : Any, Document : Any>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    encoder: TextEncoder
) : JetAiOneLineCompletionTask<Path, Document>(
    documentProvider,
    workspaceProvider,
    fileSystemProviderSelect,
    encoder
) {
    /**
     * Pairs the one-line task name with its Jet Kotlin Default tag. This keeps the identifier
     * separate from the multi-line task's.
     */
    public override val taskID: TaskID = CodeOneLineCompleteTask.name tag
            CodeOneLineCompleteTask.Jet.Kotlin.Default.tag

    /**
     * Mirrors the companion value below, a set of Kotlin and Kotlin script readable without an
     * instance.
     */
    public override val supportedLanguages: LanguageSet = Companion.supportedLanguages

    public companion object {
        public val supportedLanguages: LanguageSet = LanguageSet.of(Language.Kotlin, Language.KotlinScript)
    }
}
