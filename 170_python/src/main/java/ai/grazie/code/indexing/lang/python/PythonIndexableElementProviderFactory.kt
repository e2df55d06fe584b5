/*
 * Builds the element provider used to index Python code. create combines three parts into one
 * BaseIndexableElementProvider: a common-symbol collector made from the language and document
 * providers, that same document provider, and a Python declaration extractor.
 */
package ai.grazie.code.indexing.lang.python

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.BaseIndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory
import ai.grazie.code.indexing.lang.python.impl.PythonElementTypeAdapter
import java.nio.file.Path

abstract class PythonIndexableElementProviderFactory : IndexableElementProviderFactory {
  /**
   * Each call constructs a new PythonCodeDeclarationExtractor. The same language provider feeds
   * both that extractor and the symbol collector, so both read language data from one source.
   */
  override fun create(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>,
    fileSystemProvider: EmbFileSystemProvider<Path>,
  ): IndexableElementProvider<Path> = BaseIndexableElementProvider(
    commonSymbolCollector = buildEmbCommonSymbolCollector(
      languageProvider = languageProvider,
      documentProvider = documentProvider,
    ),
    documentProvider = documentProvider,
    codeDeclarationExtractor = PythonCodeDeclarationExtractor(languageProvider, PythonElementTypeAdapter),
  )
}
