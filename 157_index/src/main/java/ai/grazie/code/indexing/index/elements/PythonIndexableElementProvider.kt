/*
 * Adapts Python to the indexing pipeline: symbol type strings from the Python symbol collector
 * become index item types, and chunk extraction goes to a splitter provider built from the
 * document provider and the Python declaration extractor.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.indexing.chunk.python.PythonCodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Path

internal class PythonIndexableElementProvider(
    override val symbolCollector: PythonSymbolCollector<Path>,
    documentProvider: DocumentProvider<Path, *>,
    pythonDeclarationExtractor: PythonCodeDeclarationExtractor<Path>
) : BaseIndexableElementProvider<Path>(symbolCollector) {

    private val splitterProvider = FileSplitterProvider(documentProvider, pythonDeclarationExtractor)

    /**
     * The string is parsed by the collector inside with(symbolCollector); only classes and
     * functions get a type, functions landing under METHODS, and every other kind yields null.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? = with(symbolCollector) {
        when(this.typeStrToSymbolType(type)) {
            PythonSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
            PythonSymbolCollector.SymbolType.FUNCTION -> IndexItemType.METHODS
            else -> null
        }

    }

    /**
     * Only forwards its arguments, since splitter choice and chunk building happen in the splitter
     * provider.
     */
    override suspend fun extractCodeChunks(
        fileSplitterId: FileSplitterId,
        file: Path,
        basePath: Path
    ): List<IndexableChunk> = splitterProvider.extractCodeChunksBySplitter(fileSplitterId, file, basePath)
}
