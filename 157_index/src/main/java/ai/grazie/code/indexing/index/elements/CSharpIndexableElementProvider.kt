/*
 * Indexes C# files by pairing the base class's symbol extraction with a C#-specific symbol
 * collector. Chunk extraction is handed to a FileSplitterProvider, which is built once from the
 * document provider and the C# declaration extractor and reused by every call.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.fetaures.csharp.resolve.CSharpSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.indexing.chunk.csharp.CSharpCodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Path

class CSharpIndexableElementProvider(
    override val symbolCollector: CSharpSymbolCollector<Path>,
    documentProvider: DocumentProvider<Path, *>,
    csharpDeclarationExtractor: CSharpCodeDeclarationExtractor<Path>
) : BaseIndexableElementProvider(symbolCollector) {

    private val splitterProvider = FileSplitterProvider(documentProvider, csharpDeclarationExtractor)

    /**
     * Constructors are indexed as methods. Any other symbol kind besides methods, classes and
     * properties maps to null and stays out of the index.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        return when (symbolCollector.typeStrToSymbolType(type)) {
            CSharpSymbolCollector.SymbolType.METHOD, CSharpSymbolCollector.SymbolType.CONSTRUCTOR -> IndexItemType.METHODS
            CSharpSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
            CSharpSymbolCollector.SymbolType.PROPERTY -> IndexItemType.PROPERTIES
            else -> null
        }
    }

    override suspend fun extractCodeChunks(
        fileSplitterId: FileSplitterId,
        file: Path,
        basePath: Path
    ): List<IndexableChunk> {
        // The chunks come from whichever splitter fileSplitterId selects, and basePath is passed
        // through unchanged.
        return splitterProvider.extractCodeChunksBySplitter(fileSplitterId, file, basePath)
    }
}
