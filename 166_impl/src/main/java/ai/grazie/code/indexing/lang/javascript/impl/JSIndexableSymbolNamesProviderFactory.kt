/*
 * Builds the symbol-name provider for JavaScript files. Each call to create builds a symbol
 * collector from the given language and document providers. It then wraps that collector in the
 * default symbol-names provider, which is the object the caller gets back.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableSymbolNamesProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableSymbolName

import java.nio.file.Path

/**
 * Indexable entity provider factory implementation that uses a JavaScript symbol collector
 * to extract the symbol names defined within a file.
 */
public class JSIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean
    ): IndexableEntityProvider<IndexableSymbolName, Path> {
        // Only the language and document providers go into the collector. Nothing is kept in a
        // field, so the collector belongs to the provider built on this call.
        val symbolCollector = createJavaScriptSymbolCollector(
            languageProvider = languageProvider,
            documentProvider = documentProvider
        )

        // The path is the key type end to end, matching the Path type argument of the factory
        // interface.
        return DefaultIndexableSymbolNamesProvider(symbolCollector)
    }
}
