/*
 * Builds Java indexable-element providers by wiring a symbol collector, the caller's document
 * provider and a Java declaration extractor into one BaseIndexableElementProvider.
 */
package ai.grazie.code.indexing.lang.java

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.BaseIndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory
import ai.grazie.code.indexing.lang.java.impl.JavaElementTypeAdapter
import java.nio.file.Path

public abstract class JavaIndexableElementProviderFactory : IndexableElementProviderFactory {
  override fun create(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>,
    fileSystemProvider: EmbFileSystemProvider<Path>,
  ): IndexableElementProvider<Path> {
    // Each call makes a new symbol collector and a new declaration extractor. The same language
    // provider feeds both, and the extractor maps element types through JavaElementTypeAdapter.
    return BaseIndexableElementProvider(
      symbolCollector = buildEmbCommonSymbolCollector(languageProvider, documentProvider),
      documentProvider = documentProvider,
      declarationExtractor = JavaCodeDeclarationExtractor(languageProvider, JavaElementTypeAdapter)
    )
  }
}
