/*
 * Adapts indexing to Java by mapping the symbol collector's type strings to index categories and
 * passing chunk extraction to a file splitter built from the document provider and declaration
 * extractor.
 */
package ai.grazie.code.indexing.lang.java

import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.java.resolve.JavaSymbolCollector.SymbolType
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.indexing.chunk.BaseIndexableElementProvider
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.chunk.splitter.FileSplitterProvider
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Path

open class JavaIndexableElementProvider(
  override val symbolCollector: JavaSymbolCollector<Path>,
  documentProvider: DocumentProvider<Path, *>,
  javaDeclarationExtractor: JavaCodeDeclarationExtractor<Path>,
) : BaseIndexableElementProvider(symbolCollector) {
  /**
   * Built once per provider and reused by every extraction call.
   */
  private val splitterProvider = FileSplitterProvider(documentProvider, javaDeclarationExtractor)

  /**
   * Any symbol type other than class, method or field yields null, so callers must handle an
   * unmapped type.
   */
  open fun getIndexTypeBySymbolType(type: String): IndexItemType? =
    when (symbolCollector.typeStrToSymbolType(type)) {
      SymbolType.CLASS -> IndexItemType.CLASSES
      SymbolType.METHOD -> IndexItemType.METHODS
      // Java fields are grouped under the properties category.
      SymbolType.FIELD -> IndexItemType.PROPERTIES
      else -> null
    }

  /**
   * The splitter id selects the splitting strategy for the file.
   */
  override suspend fun extractCodeChunks(fileSplitterId: FileSplitterId, file: Path, basePath: Path): List<IndexableChunk> =
    splitterProvider.extractCodeChunksBySplitter(fileSplitterId, file, basePath)
}
