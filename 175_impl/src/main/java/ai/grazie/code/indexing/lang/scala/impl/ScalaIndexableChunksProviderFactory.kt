/*
 * Builds the Scala chunk provider by handing the document provider and a Scala declaration
 * extractor to DefaultIndexableChunksProvider. A Scala symbol collector is added only when
 * collectSymbols is true.
 */
package ai.grazie.code.indexing.lang.scala.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Path

internal class ScalaIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean,
    ): IndexableEntityProvider<IndexableChunk, Path> {
        // The extractor is always built. When collectSymbols is false, symbolCollector is null and
        // no collector or syntax node provider is created for this provider.
        return DefaultIndexableChunksProvider(
            documentProvider,
            scalaDeclarationExtractor(languageProvider),
            symbolCollector = if (collectSymbols) createScalaSymbolCollector(languageProvider, documentProvider) else null,
        )
    }
}
