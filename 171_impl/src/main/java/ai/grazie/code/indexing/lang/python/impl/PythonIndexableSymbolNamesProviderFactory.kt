/*
 * Builds the provider of indexable Python symbol names as a DefaultIndexableSymbolNamesProvider
 * backed by a freshly created Python symbol collector.
 */
package ai.grazie.code.indexing.lang.python.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableSymbolNamesProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableSymbolName

import java.nio.file.Path

class PythonIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {

    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean,
    ): IndexableEntityProvider<IndexableSymbolName, Path> {
        // Unlike the chunks factory, this creates a collector on every call regardless of
        // collectSymbols, since the collector is the only source passed to
        // DefaultIndexableSymbolNamesProvider.
        return DefaultIndexableSymbolNamesProvider(
            symbolsCollector = createPythonSymbolCollector(languageProvider, documentProvider)
        )
    }
}
