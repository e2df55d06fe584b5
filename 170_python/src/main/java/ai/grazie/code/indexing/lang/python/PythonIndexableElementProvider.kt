/*
 * Supplies the Python parts of indexing to the shared base provider. Code chunks come from a
 * splitter provider built from the document provider and the Python declaration extractor. Symbol
 * type strings are mapped to index categories through the same symbol collector that is handed to
 * the base class.
 */
package ai.grazie.code.indexing.lang.python

import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.indexing.chunk.BaseIndexableElementProvider
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.chunk.splitter.FileSplitterProvider
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Path

class PythonIndexableElementProvider(
    override val symbolCollector: PythonSymbolCollector<Path>,
    documentProvider: DocumentProvider<Path, *>,
    pythonDeclarationExtractor: PythonCodeDeclarationExtractor<Path, *>,
) : BaseIndexableElementProvider(symbolCollector) {

    /**
     * Built once at construction and reused for every file this provider indexes.
     */
    private val splitterProvider = FileSplitterProvider(
        documentProvider,
        pythonDeclarationExtractor
    )

    override suspend fun extractCodeChunks(
        fileSplitterId: FileSplitterId,
        file: Path,
        basePath: Path
    ): List<IndexableChunk> {
        // Delegates fully, so the splitter chosen by fileSplitterId decides how the file is cut
        // into chunks.
        return splitterProvider.extractCodeChunksBySplitter(fileSplitterId, file, basePath)
    }

    // Maps a Python symbol type string to its index category; unknown types give null
    fun getIndexTypeBySymbolType(type: String): IndexItemType? = when (symbolCollector.typeStrToSymbolType(type)) {
        PythonSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
        // Python functions are filed under the METHODS category, not a separate one.
        PythonSymbolCollector.SymbolType.FUNCTION -> IndexItemType.METHODS
        else -> null
    }
}
