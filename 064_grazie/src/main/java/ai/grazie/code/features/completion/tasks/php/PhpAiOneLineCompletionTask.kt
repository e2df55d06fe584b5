/*
 * Sets up one-line PHP code completion by handing every AiCompletionTask member to a
 * JetAllAiOneLineCompletionTask built from the same providers and encoder. The only PHP-specific
 * input is the language set from the companion object.
 */
package ai.grazie.code.features.completion.tasks.php

import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.JetAllAiOneLineCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder

/**
 * The delegate is created while the constructor runs, so it reads the companion's
 * supportedLanguages rather than an instance property.
 */
public class PhpAiOneLineCompletionTask<Path, Document>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fs: FileSystemProvider.ReadOnly<Path>,
    encoder: TextEncoder,
) : AiCompletionTask<Path> by JetAllAiOneLineCompletionTask(
    documentProvider, workspaceProvider, fs, encoder,
    supportedLanguages = supportedLanguages
) {
    public companion object {
        /**
         * Exposed on the companion so callers can check PHP support before creating the task.
         */
        public val supportedLanguages: LanguageSet = LanguageSet.Completion.Jet.PHP
    }
}
