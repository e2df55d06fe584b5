/*
 * Produces index entries for a source file in two ways. Code chunks come from a file splitter, and
 * named symbols come from the symbol collector. A file is applicable if either the collector or
 * the declaration extractor accepts it. Symbol extraction drops short names, maps the collector's
 * type strings to index item types, keeps only the requested types, and wraps each symbol as a
 * class, method or property entry positioned relative to the base path.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.chunk.splitter.FileSplitterProvider
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.IndexableClass
import ai.grazie.code.indexing.types.IndexableMethod
import ai.grazie.code.indexing.types.IndexableProperty
import java.nio.file.Path
import kotlin.io.path.relativeTo

/**
 * A base implementation of IndexableElementProvider that relies on Symbol Collector.
 */
open class BaseIndexableElementProvider(
    open val symbolCollector: EmbCommonSymbolCollector<Path>,
    documentProvider: EmbDocumentProvider<Path, *>,
    private val declarationExtractor: CodeDeclarationExtractor<Path>,
) : IndexableElementProvider<Path> {

    /**
     * Built once per provider, sharing the declaration extractor that isApplicable also consults.
     */
    protected val splitterProvider: FileSplitterProvider = FileSplitterProvider(documentProvider, declarationExtractor)

    /**
     * Names shorter than this are skipped: "get" (3 characters) is dropped, "render" (6) is kept.
     */
    protected val minSymbolNameLength = 6

    fun getIndexTypeBySymbolType(type: String): IndexItemType? = symbolCollector.getIndexTypeBySymbolType(type)

    /**
     * The collector is asked first; the declaration extractor is only consulted when the collector
     * declines.
     */
    override suspend fun isApplicable(file: Path): Boolean {
        if (symbolCollector.isApplicable(file)) {
            return true
        }
        return declarationExtractor.supports(file)
    }

    override suspend fun extractCodeChunks(fileSplitterId: FileSplitterId, file: Path, basePath: Path): List<IndexableChunk> =
        splitterProvider.extractCodeChunksBySplitter(fileSplitterId, file, basePath)

    override suspend fun extractSymbolNames(
        file: Path,
        basePath: Path,
        indexItemTypes: Set<IndexItemType>
    ): List<IndexableEntity> {
        // Path.relativeTo throws if file and basePath cannot be relativized, for example when they
        // have different roots.
        val relativePath = file.relativeTo(basePath).toString()
        return symbolCollector.collectSymbols(file)
            .filter { it.name.length >= minSymbolNameLength }
            .mapNotNull { symbol ->
                val type = symbol.type ?: return@mapNotNull null
                val indexItemType = getIndexTypeBySymbolType(type)
                    ?.takeIf { it in indexItemTypes} ?: return@mapNotNull null

                // The range runs from the offset to the offset plus the name length, so a name
                // "render" at offset 120 gives 120 to 126.
                val sourcePosition = SourcePosition(relativePath, symbol.offset.toUInt(), (symbol.offset + symbol.name.length).toUInt())

                val meta = emptyMap<String, String>()

                // Any other requested type maps to null, which mapNotNull removes.
                when (indexItemType) {
                    IndexItemType.CLASSES -> IndexableClass(
                        symbol.name,
                        sourcePosition,
                        meta
                    )
                    IndexItemType.METHODS -> IndexableMethod(
                        symbol.name,
                        sourcePosition,
                        meta
                    )
                    IndexItemType.PROPERTIES -> IndexableProperty(
                        symbol.name,
                        sourcePosition,
                        meta
                    )

                    else -> null
                }
            }
    }
}
