/*
 * Offers one-line AI completion for HTML by forwarding every AiCompletionTask member to a
 * JetAllAiOneLineCompletionTask built from the given providers, encoder and the HTML language set.
 */
package ai.grazie.code.features.completion.tasks.html

import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.JetAllAiOneLineCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder

class HtmlAiOneLineCompletionTask<Path : Any, Document>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fs: FileSystemProvider.ReadOnly<Path>,
    encoder: TextEncoder,
) : AiCompletionTask<Path> by JetAllAiOneLineCompletionTask(
    documentProvider, workspaceProvider, fs, encoder, supportedLanguages
) {
    companion object {
        /**
         * This lives in the companion so that the delegation clause can read it while the
         * constructor runs, before any instance exists.
         */
        val supportedLanguages = LanguageSet.Completion.Jet.HTML
    }
}
