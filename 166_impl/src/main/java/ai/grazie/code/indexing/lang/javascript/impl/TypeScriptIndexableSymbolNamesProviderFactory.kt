/*
 * Supplies symbol-name indexing for TypeScript by wrapping the shared TypeScript symbol collector
 * in the default symbol-names provider.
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

class TypeScriptIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {
    /**
     * Only the language and document providers are used. fileSystemProvider and collectSymbols are
     * ignored, so symbols are always collected whatever the flag says.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean
    ): IndexableEntityProvider<IndexableSymbolName, Path> {
        return DefaultIndexableSymbolNamesProvider(
            symbolsCollector = createTypeScriptSymbolCollector(languageProvider, documentProvider)
        )
    }
}
