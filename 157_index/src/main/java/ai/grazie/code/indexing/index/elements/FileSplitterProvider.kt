package ai.grazie.code.indexing.index.elements

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.splitter.CodeStructureSplitter
import ai.grazie.code.indexing.chunk.splitter.FileSplitter
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withTimeoutOrNull

class FileSplitterProvider(
    private val documentProvider: DocumentProvider<Path, *>,
    private val declarationExtractor: CodeDeclarationExtractor<Path>,
) {
    private val fileSplitters: List<FileSplitter<Path>> by lazy {
        listOf(
            CodeStructureSplitter(declarationExtractor),
        )
    }

    /**
     * An unknown id throws IllegalStateException. Only the code-structure splitter is registered.
     */
    private fun findSplitterById(id: FileSplitterId): FileSplitter<Path> =
        fileSplitters.find { it.id == id } ?: error("File splitter with id $id not found")

    suspend fun extractCodeChunksBySplitter(
        fileSplitterId: FileSplitterId,
        file: Path,
        basePath: Path,
    ): List<IndexableChunk> {
        val fileSplitter = findSplitterById(fileSplitterId)
        val fileText = Documents.charsByPath(documentProvider, file)?.toString() ?: return emptyList()

        // Example: offsetRange 10u..19u gives start 10 and end 20.
        val chunks = splitSafely(file, fileSplitter, fileText).map { chunk ->
            // end offset is exclusive, the chunk range is inclusive
            val sourcePosition = SourcePosition(
                filePath = file.relativeTo(basePath).toString(),
                start = chunk.offsetRange.first,
                end = chunk.offsetRange.last + 1u,
            )

            IndexableChunk(
                sessionId = sourcePosition.toString(),
                content = chunk.content,
                sourcePosition = sourcePosition,
                tags = listOf("Filename: ${file.name}")
            )
        }

        return chunks
    }

    private suspend fun splitSafely(
        file: Path,
        splitter: FileSplitter<Path>,
        fileText: String
    ): List<FileSplitter.Chunk> {
        // A split that runs longer than splitTimeout (10 seconds) yields null here. The file then
        // gets an empty chunk list, so one slow file does not stall or fail the whole indexing
        // run.
        return withTimeoutOrNull(splitTimeout) {
            try {
                splitter.split(fileText, true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.warning(e) {
                    "Splitting file $file failed, skipping."
                }
                emptyList()
            }
        } ?: run {
            logger.warning {
                "Splitting file $file timed out, skipping."
            }
            emptyList()
        }
    }

    companion object {
        private val logger: MPPLogger by lazy { LoggerFactory.create(FileSplitterProvider::class) }

        private val splitTimeout: Duration = 10.toDuration(DurationUnit.SECONDS)
    }
}
