/*
 * Limits the all-language one-line Jet completion task to Scala: each AiCompletionTask member goes
 * to a JetAllAiOneLineCompletionTask made from the same providers and encoder with this Scala-only
 * set, which TaskAiRawCompletionFeatureBase checks before any parameters are prepared.
 */
package ai.grazie.code.features.completion.tasks.scala

import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.JetAllAiOneLineCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder

/** One-line completion of Scala files by the task for all languages. */
class ScalaAiOneLineCompletionTask<Path, Document>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fs: FileSystemProvider.ReadOnly<Path>,
    encoder: TextEncoder,
) : AiCompletionTask<Path> by JetAllAiOneLineCompletionTask(
    documentProvider, workspaceProvider, fs, encoder, supportedLanguages
) {
    /**
     * A companion value, since the delegation expression runs before the instance exists and
     * cannot read its members.
     */
    companion object {
        val supportedLanguages = LanguageSet.of(Language.Scala)
    }
}
