package ai.grazie.code.features.common.completion.context.extractor

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextType
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.scorer.MetricKey
import ai.grazie.code.features.common.completion.strategies.IntersectionOverUnionStrategy.Companion.uniqueLines
import ai.grazie.code.features.common.completion.strategies.RAGSettings
import ai.grazie.code.features.common.completion.strategies.calculateIoU
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.charsByPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Takes the contexts out of a file ([contextPath]) for a place ([path], [offset]) in another. */
interface ContextExtractor<Path> {
    fun extract(contextPath: ContextPath<Path>, path: Path, offset: Int): Flow<CollectedContext<Path>>
}

/** The whole file. */
class FullFileExtractor<Path>(private val documentProvider: DocumentProvider<Path, *>) : ContextExtractor<Path> {
    override fun extract(contextPath: ContextPath<Path>, path: Path, offset: Int): Flow<CollectedContext<Path>> = flow {
        val text = documentProvider.charsByPath(contextPath.path) ?: return@flow
        emit(CollectedContext(contextPath.path, text.toString(), contextPath.origin, ContextType.File))
    }
}

/** The IoU of a snippet's lines with the lines of the file being completed. */
object FixedWindowIOUKey : MetricKey<Double>()

/**
 * The window of [Configuration.windowSize] non-empty lines of a file whose trimmed lines overlap most (by IoU) with
 * the lines of the file being completed; the IoU is kept under [FixedWindowIOUKey]. A file no longer than the window
 * is one window.
 */
class FixedWindowIOUSnippetExtractor<Path>(
    private val documentProvider: DocumentProvider<Path, *>,
    private val configuration: Configuration = Configuration(),
) : ContextExtractor<Path> {
    data class Configuration(val windowSize: Int = 60)

    override fun extract(contextPath: ContextPath<Path>, path: Path, offset: Int): Flow<CollectedContext<Path>> = flow {
        val thisLines = documentProvider.charsByPath(path)?.toString()?.uniqueLines() ?: return@flow
        val otherLines = documentProvider.charsByPath(contextPath.path)?.lines()?.filter { it.isNotEmpty() } ?: return@flow
        if (otherLines.isEmpty()) return@flow
        val size = configuration.windowSize.coerceAtMost(otherLines.size)
        val (start, iou) = (0..otherLines.size - size)
            .map { it to calculateIoU(thisLines, otherLines.subList(it, it + size).map(String::trim).toSet()) }
            .maxBy { it.second }
        val snippet = otherLines.subList(start, start + size).joinToString("\n").trimIndent()
        emit(CollectedContext(contextPath.path, snippet, contextPath.origin, ContextType.Snippet).also { it[FixedWindowIOUKey] = iou })
    }
}

/**
 * Chunks of [RAGSettings.chunkSize] lines every [RAGSettings.chunkStride] lines of a file, each followed by
 * [RAGSettings.chunkContinuationSize] more lines; with [RAGSettings.dropLast] a chunk shorter than the others is left
 * out. The lines that the chunk is scored by are kept under [FullLineRagChunkKey].
 */
class FullLineRagContextExtractor<Path>(
    private val settings: RAGSettings,
    private val documentProvider: DocumentProvider<Path, *>,
) : ContextExtractor<Path> {
    override fun extract(contextPath: ContextPath<Path>, path: Path, offset: Int): Flow<CollectedContext<Path>> = flow {
        if (!settings.fromTheSameFile && contextPath.path == path) return@flow
        val lines = documentProvider.charsByPath(contextPath.path)?.lines() ?: return@flow
        for (start in lines.indices step settings.chunkStride) {
            val end = (start + settings.chunkSize).coerceAtMost(lines.size)
            if (settings.dropLast && end - start < settings.chunkSize) return@flow
            val withContinuation = (end + settings.chunkContinuationSize).coerceAtMost(lines.size)
            val context = CollectedContext(
                contextPath.path, lines.subList(start, withContinuation).joinToString("\n"), contextPath.origin, ContextType.Snippet,
            )
            context[FullLineRagChunkKey] = lines.subList(start, end).joinToString("\n")
            emit(context)
        }
    }
}

/** The lines of a chunk that it is scored by, its continuation left out. */
object FullLineRagChunkKey : ai.grazie.DataHolder.Key<String>()
