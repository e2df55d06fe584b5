/*
 * Builds DefaultTextIndexableElementProvider instances from the three given providers. It also
 * offers a symbol collector that matches no path and finds no symbols, because plain text has none
 * to index.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory
import ai.grazie.code.indexing.model.IndexItemType

import java.nio.file.Path

class DefaultTextIndexableElementProviderFactory() : IndexableElementProviderFactory {
    // Plain text has no symbols, so the collector never applies and collects nothing
    fun buildEmbCommonSymbolCollector(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
    ): EmbCommonSymbolCollector<Path> = object : EmbCommonSymbolCollector<Path> {
        override suspend fun isApplicable(path: Path): Boolean = false

        override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> = emptyList()

        // Maps every symbol type to null, and the collector never calls it.
        fun getIndexTypeBySymbolType(type: String): IndexItemType? = null
    }
    /**
     * Each call builds a new provider and passes the three providers through unchanged.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableElementProvider<Path> = DefaultTextIndexableElementProvider(
        languageProvider = languageProvider,
        documentProvider = documentProvider,
        fileSystemProvider = fileSystemProvider
    )
}
