/*
 * Creates the Go provider that yields indexable symbol names.
 */
package ai.grazie.code.indexing.lang.go.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableSymbolNamesProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableSymbolName

import java.nio.file.Path

class GoIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {
  override fun create(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>,
    fileSystemProvider: EmbFileSystemProvider<Path>,
    collectSymbols: Boolean,
  ): IndexableEntityProvider<IndexableSymbolName, Path> {
    // The names come from a newly built GoSymbolCollector stack, so this provider keeps its own
    // parse cache, separate from any cache the chunk factory creates.
    return DefaultIndexableSymbolNamesProvider(
      createGoSymbolCollector(
        languageProvider,
        documentProvider,
      ),
    )
  }
}
