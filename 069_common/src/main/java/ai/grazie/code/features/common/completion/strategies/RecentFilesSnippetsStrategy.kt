/*
 * Picks, from each recently used file in one of the configured languages, the block of lines that
 * best overlaps the current file's lines, and emits it as collected context. collectContexts
 * builds the current file's unique-line set, then walks recent files in order, keeping the first
 * recentFilesLimit files that pass the language filter. It hands each file's non-empty lines to
 * findBestSnippet, which scores fixed-size windows with calculateIoU. Files with no document, or
 * whose best score falls below iouThreshold, produce nothing, and the flow is bounded by
 * takeUntilTimeout.
 */
package ai.grazie.code.features.common.completion.strategies

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.features.common.completion.CollectedContext
import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take

/**
 * Collects snippets from recent files using a fixed window size IoU metric.
 */
class RecentFilesSnippetsStrategy<Path, Document>(
    private val languages: List<Language>,
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val editorActivityProvider: EditorActivityProvider<Path>,
    private val contextCollectionTimeout: Duration = 1000.toDuration(DurationUnit.MILLISECONDS),
    private val recentFilesLimit: Int = 20,
    private val iouWindowSize: Int = 60,
    private val iouThreshold: Double = 0.001,
) : ContextCollectionStrategy<Path> {
    companion object {
        const val NAME: String = "RecentFilesSnippets"
        const val DESCRIPTION: String = "Best snippets from recent files by fixed window IoU metric"

        /**
         * Windows are trimmed only for scoring; the returned snippet keeps the original lines,
         * joined and passed through trimIndent. Because the comparison is strict, ties keep the
         * earliest window.
         */
        fun findBestSnippet(
            thisFileLinesSet: Set<String>,
            otherFileLines: List<String>,
            iouWindowSize: Int,
            iouThreshold: Double,
        ): String? {
            // The defaults mark the first window, but with bestIoU at 0.0 and the default
            // threshold of 0.001, a file with no overlapping window yields null.
            var bestIoU = 0.0
            var bestWindowLineStart = 0
            var bestWindowLineEnd = otherFileLines.size.coerceAtMost(iouWindowSize)

            // With no more lines than the window, a single window covering all lines is scored.
            for (windowStart in 0..(otherFileLines.size - iouWindowSize).coerceAtLeast(0)) {
                // With 100 lines and a window of 60, starts run from 0 to 40, giving 41 windows.
                // With 30 lines, the only start is 0 and the end is capped at 30.
                val windowEnd = (windowStart + iouWindowSize).coerceAtMost(otherFileLines.size)
                val windowLines = otherFileLines.subList(windowStart, windowEnd).map { it.trim() }

                val iou = calculateIoU(thisFileLinesSet, windowLines.toSet())
                if (iou > bestIoU) {
                    bestIoU = iou
                    bestWindowLineStart = windowStart
                    bestWindowLineEnd = windowEnd
                }
            }

            val bestSnippet = otherFileLines.subList(bestWindowLineStart, bestWindowLineEnd).joinToString("\n").trimIndent()
            return if (bestIoU >= iouThreshold) bestSnippet else null
        }
    }

    override suspend fun collectContexts(
        path: Path,
        offset: Int
    ): Flow<CollectedContext<Path>> {
        val document = documentProvider.document(path) ?: return emptyFlow()
        val thisFileContents = documentProvider.text(document).toString()
        val thisFileLines = with(IntersectionOverUnionStrategy) { thisFileContents.uniqueLines() }

        // The language filter runs before take, so recentFilesLimit counts only files in a listed
        // language.
        return editorActivityProvider
            .recentFiles(path)
            .filter { languageProvider.language(it) in languages }
            .take(recentFilesLimit)
            .mapNotNull { otherFile ->
                val otherDocument = documentProvider.document(otherFile) ?: return@mapNotNull null
                val otherFileContents = documentProvider.text(otherDocument).toString()
                // Empty lines are dropped so they do not take window slots; whitespace-only lines
                // remain.
                val otherFileLines = otherFileContents.lines().filter { it.isNotEmpty() }
                findBestSnippet(
                    thisFileLines,
                    otherFileLines,
                    iouWindowSize,
                    iouThreshold,
                )?.let { bestSnippet -> otherFile to bestSnippet }
            }
            .takeUntilTimeout(contextCollectionTimeout)
            .map { (file, contents) -> CollectedContext(file, listOf(contents), NAME) }
    }
}
