package ai.grazie.code.indexing.lang.kotlin

import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.indexing.chunk.BaseIndexableElementProvider
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.chunk.splitter.FileSplitterProvider
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.types.IndexableChunk

import java.nio.file.Path

/**
 * Passes the Kotlin symbol collector up to the base provider while keeping it typed as a
 * KotlinSymbolCollector, so getIndexTypeBySymbolType can use its Kotlin-specific symbol types.
 */
open class KotlinIndexableElementProvider(
    override val symbolCollector: KotlinSymbolCollector<Path>,
    documentProvider: DocumentProvider<Path, *>,
    kotlinDeclarationExtractor: KotlinCodeDeclarationExtractor<Path, *>,
) : BaseIndexableElementProvider(symbolCollector) {
    /**
     * Built once per instance from the constructor's document provider and declaration extractor;
     * every chunk extraction goes through it.
     */
    private val splitterProvider = FileSplitterProvider(documentProvider, kotlinDeclarationExtractor)

    open fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        val symbolType = symbolCollector.typeStrToSymbolType(type)
        // Classes and objects share CLASSES, and functions and constructors share METHODS; any
        // other result returns null, so callers must handle a missing index type.
        return when (symbolType) {
            KotlinSymbolCollector.SymbolType.CLASS, KotlinSymbolCollector.SymbolType.OBJECT -> IndexItemType.CLASSES
            KotlinSymbolCollector.SymbolType.FUNCTION, KotlinSymbolCollector.SymbolType.CONSTRUCTOR -> IndexItemType.METHODS
            KotlinSymbolCollector.SymbolType.PROPERTY -> IndexItemType.PROPERTIES
            else -> null
        }
    }

    /**
     * Delegates wholly to the splitter provider; fileSplitterId selects the splitter, and file and
     * basePath pass through unchanged.
     */
    override suspend fun extractCodeChunks(
        fileSplitterId: FileSplitterId,
        file: Path,
        basePath: Path,
    ): List<IndexableChunk> =
        splitterProvider.extractCodeChunksBySplitter(fileSplitterId, file, basePath)
}
