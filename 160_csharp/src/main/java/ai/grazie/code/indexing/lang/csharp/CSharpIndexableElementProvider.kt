/*
 * Sorts C# symbol-type strings into index item categories and turns C# files into indexable
 * chunks. The symbol collector is passed up to the base provider. Chunking goes through a splitter
 * provider built from the given document provider and declaration extractor.
 */
package ai.grazie.code.indexing.lang.csharp

import ai.grazie.code.fetaures.csharp.resolve.CSharpSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.indexing.chunk.BaseIndexableElementProvider
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.chunk.splitter.FileSplitterProvider
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Path

class CSharpIndexableElementProvider(
    override val symbolCollector: CSharpSymbolCollector<Path>,
    documentProvider: DocumentProvider<Path, *>,
    csharpDeclarationExtractor: CSharpCodeDeclarationExtractor<Path, *>,
) : BaseIndexableElementProvider(symbolCollector) {

    /**
     * Built once per instance, so every chunk extraction call uses the same splitter provider.
     */
    private val splitterProvider = FileSplitterProvider(documentProvider, csharpDeclarationExtractor)

    /**
     * Returns null for every kind except class, method, constructor and property. Constructors
     * share the METHODS category with methods.
     */
    fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        return when (symbolCollector.typeStrToSymbolType(type)) {
            CSharpSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
            CSharpSymbolCollector.SymbolType.METHOD, CSharpSymbolCollector.SymbolType.CONSTRUCTOR -> IndexItemType.METHODS
            CSharpSymbolCollector.SymbolType.PROPERTY -> IndexItemType.PROPERTIES
            else -> null
        }
    }

    /**
     * Passes all three arguments unchanged to the chosen splitter.
     */
    override suspend fun extractCodeChunks(fileSplitterId: FileSplitterId, file: Path, basePath: Path): List<IndexableChunk> {
       return splitterProvider.extractCodeChunksBySplitter(fileSplitterId, file, basePath)
    }
}
