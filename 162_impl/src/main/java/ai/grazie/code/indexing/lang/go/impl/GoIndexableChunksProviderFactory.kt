/*
 * Builds the indexable chunk provider for Go files. A DefaultIndexableChunksProvider reads text
 * through the document provider and hands it to a GoCodeDeclarationExtractor, which uses
 * GoElementTypeAdapter to recognize declarations in the tree produced by the wrapped Go parser.
 * Symbol collection is attached only on request.
 */
package ai.grazie.code.indexing.lang.go.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.lang.go.GoCodeDeclarationExtractor
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter

import fleet.com.goide.GoPsiParser
import java.nio.file.Path

/**
 * @see GoCodeDeclarationExtractor
 */
class GoIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
  override fun create(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>,
    fileSystemProvider: EmbFileSystemProvider<Path>,
    collectSymbols: Boolean,
  ): IndexableEntityProvider<IndexableChunk, Path> {
    return DefaultIndexableChunksProvider(
      documentProvider,
      CodeDeclarationExtractorParserWrapper(
        GoCodeDeclarationExtractor(languageProvider, GoElementTypeAdapter),
        parserFactory = { EmbParserAdapter(GoPsiParser().asParser()) },
      ),
      symbolCollector = if (collectSymbols) {
        createGoSymbolCollector(
          languageProvider,
          documentProvider,
        )
      } else {
        null
      },
    )
  }
}
