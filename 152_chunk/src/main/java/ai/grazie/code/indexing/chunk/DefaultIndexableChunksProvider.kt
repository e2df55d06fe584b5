/*
 * Turns a source file into indexable chunks. It reads the file's text through the document
 * provider, normalizes it, splits it with the selected splitter under a 60-second limit, and
 * positions each chunk relative to the base path. When a symbol collector is given and the split
 * produced chunks, the names of class, method and property symbols are placed into the symbol-text
 * metadata of the chunk that contains them. Split and collection failures are logged and give
 * empty results, while cancellation is rethrown.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.chunk.splitter.CodeStructureSplitter
import ai.grazie.code.indexing.chunk.splitter.FileSplitter
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.MetaKey
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.utils.FileUtils
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.path.relativeTo
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull

class DefaultIndexableChunksProvider(
    private val documentProvider: EmbDocumentProvider<Path, *>,
    private val declarationExtractor: CodeDeclarationExtractorParserWrapper<Path>,
    private val fileSplitterId: FileSplitterId = FileSplitterId.CODE_STRUCTURE,
    private val symbolCollector: EmbCommonSymbolCollector<Path>? = null,
    override val indexId: IndexScope = IndexScope.CODE_BLOCKS,
) : IndexableChunksProvider() {
    companion object {
        private val logger by lazy { KotlinLogging.logger {} }
        private val splitTimeout = 60.seconds
        private val symbolTextIndexItemTypes = setOf(
            IndexItemType.CLASSES,
            IndexItemType.METHODS,
            IndexItemType.PROPERTIES,
        )
    }

    /**
     * Only one splitter is registered, so any other fileSplitterId makes findSplitterById throw on
     * the first extractEntities call.
     */
    private val fileSplitters by lazy {
        listOf(
            CodeStructureSplitter(
                declarationExtractor,
                ExtractParameters(1000),
            )
        )
    }

    override suspend fun isApplicable(path: Path): Boolean = declarationExtractor.supports(path)

    override suspend fun extractEntities(basePath: Path, filePath: Path): List<IndexableChunk> {
        val selectedSplitter = findSplitterById(fileSplitterId)
        val text = documentProvider.charsByPath(filePath)?.let { FileUtils.normalizeFileContent(it) }?.toString() ?: return emptyList()
        val relativePath = FileUtils.toNormalizedPath(filePath.relativeTo(basePath).toString())
        val chunks = splitSafely(filePath, selectedSplitter, text)
        // Symbol collection is skipped when there are no chunks, since its results would have
        // nowhere to go.
        val symbols = if (chunks.isEmpty() || symbolCollector == null) {
            emptyList()
        } else {
            collectSymbolsSafely(filePath, symbolCollector)
        }

        return chunks.map {
            // offsetRange is inclusive and SourcePosition takes an exclusive end, so a range of
            // 10..49 becomes start 10 and end 50. The position's string form also serves as the
            // chunk id.
            val location = SourcePosition(relativePath, startOffset = it.offsetRange.first, endOffset = it.offsetRange.last + 1u)

            // Replace any symbol text from the splitter with the symbols found inside this chunk's range
            IndexableChunk(
                location.toString(),
                it.content,
                location,
                mapOf(MetaKey.Filepath to relativePath),
            ).withMeta(it.meta - MetaKey.SymbolText + symbolTextMeta(it.offsetRange, symbols))
        }
    }

    private suspend fun collectSymbolsSafely(
        filePath: Path,
        symbolCollector: EmbCommonSymbolCollector<Path>,
    ): List<ChunkSymbol> {
        return try {
            symbolCollector.collectSymbols(filePath).mapNotNull { symbol ->
                val symbolName = symbol.name.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val commonSymbolType = symbol.type ?: return@mapNotNull null
                val indexType = symbolCollector.getIndexTypeBySymbolType(commonSymbolType) ?: return@mapNotNull null
                if (indexType !in symbolTextIndexItemTypes) return@mapNotNull null

                val symbolOffset = symbol.offset
                // Negative offsets are dropped here because toUInt would wrap them to huge values
                // that could land in an unrelated range.
                if (symbolOffset < 0) return@mapNotNull null

                ChunkSymbol(name = symbolName, offset = symbolOffset.toUInt())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.warn(e) { "Collecting symbols for file $filePath failed, symbol metadata will be omitted." }
            emptyList()
        }
    }

    /**
     * Symbol names are kept in collector order and joined with spaces. For example, with Foo at
     * offset 5, bar at 40 and range 0..30, the text is "Foo". A blank result gives an empty map,
     * so the chunk ends up with no symbol text at all.
     */
    private fun symbolTextMeta(range: UIntRange, symbols: List<ChunkSymbol>): Map<MetaKey, String> {
        val symbolText = symbols
            .asSequence()
            .filter { it.offset in range }
            .map { it.name }
            .joinToString(" ")
            .takeIf { it.isNotBlank() }

        return if (symbolText == null) emptyMap() else mapOf(MetaKey.SymbolText to symbolText)
    }

    private fun findSplitterById(id: FileSplitterId): FileSplitter<Path> =
        fileSplitters.find { it.id == id }
            ?: throw IllegalStateException("File splitter with id $id not found")

    private suspend fun splitSafely(
        file: Path,
        splitter: FileSplitter<Path>,
        text: String,
        removeNewLines: Boolean = false,
    ): List<FileSplitter.Chunk> =
        withTimeoutOrNull(splitTimeout) {
            try {
                splitter.split(text, removeNewLines, file)
            } catch (e: CancellationException) {
                // The timeout from withTimeoutOrNull reaches this block as a
                // CancellationException. Rethrowing it lets the timeout produce null instead of
                // being logged as a split failure.
                throw e
            } catch (e: Throwable) {
                logger.warn(e) { "Splitting file $file failed, skipping." }
                emptyList()
            }
        } ?: run {
            // A null result from withTimeoutOrNull can only mean the limit was reached, because
            // the failure path inside returns an empty list.
            logger.warn { "Splitting file $file timed out, skipping." }
            emptyList()
        }

    private data class ChunkSymbol(
        val name: String,
        val offset: UInt,
    )
}
