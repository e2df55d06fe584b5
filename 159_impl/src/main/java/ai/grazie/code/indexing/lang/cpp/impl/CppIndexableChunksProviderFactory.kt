/*
 * Builds the C++ indexable-chunk provider. It is a DefaultIndexableChunksProvider fed by the
 * document provider and by a C++ declaration extractor bound to the language provider.
 */
package ai.grazie.code.indexing.lang.cpp.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableChunk

import java.nio.file.Path

class CppIndexableChunksProviderFactory: IndexableEntityProviderFactory<IndexableChunk, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean
    ): IndexableEntityProvider<IndexableChunk, Path> {
        return DefaultIndexableChunksProvider(
            documentProvider,
            cppDeclarationExtractor(languageProvider),
            symbolCollector = if (collectSymbols) {
                CppSymbolCollector(languageProvider, documentProvider)
            } else {
                null
            }
        )
    }
}
