/*
 * Factory that builds the Swift chunk provider: it hands the document provider and a Swift
 * declaration extractor to DefaultIndexableChunksProvider, and adds a symbol collector only when
 * asked to.
 */
package ai.grazie.code.indexing.lang.swift.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Path

class SwiftIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean
    ): IndexableEntityProvider<IndexableChunk, Path> {
        // The extractor and the optional collector are both built from the same languageProvider;
        // when collectSymbols is false, symbolCollector is null, so the returned provider does no
        // Swift symbol collection.
        return DefaultIndexableChunksProvider(
            documentProvider,
            swiftDeclarationExtractor(languageProvider),
            symbolCollector = if (collectSymbols) createSwiftSymbolCollector(languageProvider, documentProvider) else null
        )
    }
}
