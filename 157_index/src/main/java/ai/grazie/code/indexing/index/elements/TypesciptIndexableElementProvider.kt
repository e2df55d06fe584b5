/*
 * Adapts TypeScript to the indexing pipeline in the same shape as the Python provider, but chunks
 * are cut with the JavaScript declaration extractor.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.indexing.chunk.javascript.JSCodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Path

internal class TypesciptIndexableElementProvider(
    override val symbolCollector: TypescriptSymbolCollector<Path>,
    documentProvider: DocumentProvider<Path, *>,
    jsDeclarationExtractor: JSCodeDeclarationExtractor<Path>
) : BaseIndexableElementProvider<Path>(symbolCollector) {

    /**
     * Built once per provider instance and reused by every extractCodeChunks call.
     */
    private val splitterProvider = FileSplitterProvider(documentProvider, jsDeclarationExtractor)

    /**
     * Four symbol kinds get a type: CLASS to CLASSES, FUNCTION to METHODS, and both PROPERTY and
     * FIELD to PROPERTIES. Any other kind the collector returns gives null.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? = with(symbolCollector) {
        when(this.typeStrToSymbolType(type)) {
            TypescriptSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
            TypescriptSymbolCollector.SymbolType.FUNCTION -> IndexItemType.METHODS
            TypescriptSymbolCollector.SymbolType.PROPERTY,
            TypescriptSymbolCollector.SymbolType.FIELD -> IndexItemType.PROPERTIES
            else -> null
        }
    }

    override suspend fun extractCodeChunks(
        fileSplitterId: FileSplitterId,
        file: Path,
        basePath: Path
    ): List<IndexableChunk> = splitterProvider.extractCodeChunksBySplitter(fileSplitterId, file, basePath)
}
