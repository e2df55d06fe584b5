/*
 * Finds code snippets for line completion in files the user recently opened and in files under the
 * current file's parent folder. It picks the snippets whose tokens overlap most with the lines
 * just before the caret. collectContexts encodes those lines once, then collectFiles supplies
 * candidate paths. retrieveChunks cuts each path into scored line windows. Windows that pass the
 * threshold are gathered under a count cap and contextCollectionTimeout, and only the best-scoring
 * ones are returned.
 */
package ai.grazie.code.features.common.completion.strategies

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.features.common.completion.CollectedContext
import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flattenConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

/**
 * @param [contextCollectionTimeout] - timeout for context collection
 */
class FullLineRagContextStrategy<Path, Document>(
    private val languages: List<Language>,
    private val documentProvider: DocumentProvider<Path, Document>,
    languageProvider: LanguageProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    private val editorActivityProvider: EditorActivityProvider<Path>,
    private val textEncoder: TextEncoder,
    private val contextCollectionTimeout: Duration = 500.toDuration(DurationUnit.MILLISECONDS),
    private val settings: RAGSettings,
) : ContextCollectionStrategy<Path> {

    /**
     * Built only from constructor providers, so the helper shares the same file system, workspace
     * and language views as this strategy.
     */
    private val fileContextCollectorHelper = FileContextCollectorHelper(
        fileSystemProviderSelect, workspaceProvider, languageProvider
    )

    override suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>> {
        val doc = documentProvider.document(path) ?: return emptyFlow()
        val lastLines = documentProvider.text(doc).take(offset).lines().takeLast(settings.chunkSize).joinToString("\n")
        // Converting to a set means repeated tokens count once in the overlap score.
        val tokensToCompare = textEncoder.encodeAsIds(lastLines, false).toSet()
        // flattenConcat scores files one after another in collectFiles order, and only chunks
        // scoring strictly above chunksFilterThreshold pass.
        val contexts = collectFiles(path)
            .map { retrieveChunks(it, tokensToCompare) }.flattenConcat()
            .filter { it.score > settings.chunksFilterThreshold }
        // The count cap applies before sorting, so the best chunks are picked from the first
        // passing ones in file order, not from all files. With maxChunksToRetrieve 50 and
        // maxChunksNumber 5, the top 5 of the first 50 are kept.
        val topContexts = takeUntilTimeout(
            contexts.take(settings.maxChunksToRetrieve),
            contextCollectionTimeout
        ).toList().sortedByDescending { it.score }.take(settings.maxChunksNumber)
        // Each chunk becomes its own context holding one text.
        return topContexts.map { CollectedContext(it.path, listOf(it.text), NAME) }.asFlow()
    }

    // Splits the file into fixed-size line windows and scores each by token IoU with the text before the caret
    private suspend fun retrieveChunks(path: Path, tokensToCompare: Set<Int>): Flow<RetrievedChunk<Path>> {
        // A path with no document yields no chunks.
        val doc = documentProvider.document(path) ?: return emptyFlow()
        val lines = documentProvider.text(doc).lines()
        return flow {
            for (i in lines.indices step settings.chunkStride) {
                val chunkEnd = (i + settings.chunkSize).coerceAtMost(lines.size)
                // Later windows can only be shorter, so stopping at the first short window loses
                // nothing. In the example, the window at 8 has 2 lines and ends the flow.
                if (settings.dropLast && chunkEnd - i < settings.chunkSize) return@flow
                val chunkEndContinuation = (chunkEnd + settings.chunkContinuationSize).coerceAtMost(lines.size)
                val chunkLines = lines.subList(i, chunkEnd).joinToString("\n")
                val tokens = textEncoder.encodeAsIds(chunkLines, false).toSet()
                // The emitted text runs up to chunkContinuationSize lines past the window, but
                // only the window's own lines were scored.
                val contextLines = lines.subList(i, chunkEndContinuation).joinToString("\n")
                emit(
                    RetrievedChunk(
                        path, contextLines,
                        calculateIoU(tokensToCompare, tokens)
                    )
                )
            }
        }
    }

    private suspend fun collectFiles(path: Path): Flow<Path> {
        // Recent files come before neighbouring files.
        val recentFiles = flowOf(editorActivityProvider.recentFiles(path), collectNeighbors(path)).flattenConcat()
        // The current file is excluded unless fromTheSameFile is set.
        return if (settings.fromTheSameFile) recentFiles else recentFiles.filter { it != path }
    }

    private suspend fun collectNeighbors(path: Path): Flow<Path> {
        // Without a parent there are no neighbours, and only recent files are searched.
        val parent = fileSystemProviderSelect.parent(path) ?: return emptyFlow()
        return fileContextCollectorHelper.traverseAllProjectFilesFrom(listOf(parent), languages)
    }

    companion object {
        const val NAME = "FullLineRag"
        const val DESCRIPTION = "Best chunks from recent and nearby files by fixed window IoU metric"

        /**
         * score decides both the threshold filter and the final ranking.
         */
        class RetrievedChunk<Path>(val path: Path, val text: String, val score: Double)
    }
}
