/*
 * Builds the TypeScript symbol collector shared by the indexing factories by adapting the
 * embedding-layer language and document providers into the implementation types the collector
 * takes.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import java.nio.file.Path

internal fun createTypeScriptSymbolCollector(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>
): EmbCommonSymbolCollector<Path> {
    // Each call builds a new collector and new adapters; nothing is cached here.
    return TypeScriptEmbSymbolCollector(
        languageProvider = LanguageProviderImpl(languageProvider),
        documentProvider = DocumentProviderImpl(documentProvider)
    )
}
