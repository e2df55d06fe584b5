/*
 * Builds the JavaScript symbol collector that the chunk provider factory attaches when symbols are
 * requested.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider

import java.nio.file.Path

/**
 * Wraps the model providers in LanguageProviderImpl and DocumentProviderImpl before passing them
 * to JavaScriptEmbSymbolCollector.
 */
internal fun createJavaScriptSymbolCollector(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>
) = JavaScriptEmbSymbolCollector(
    languageProvider = LanguageProviderImpl(languageProvider),
    documentProvider = DocumentProviderImpl(documentProvider)
)
