package ai.grazie.code.features.common.completion.strategies

import ai.grazie.code.features.common.completion.CollectedContext
import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

/**
 * A strategy for collecting contextual information based on the Intersection over Union (IoU) metric.
 * This strategy works by comparing the set of unique lines in the current file against the unique lines
 * in other project files. It calculates the IoU similarity score for each other file and returns the
 * files with the highest overlap.
 *
 * @param languages A list of languages to include in the context collection process.
 * @param fileSystemProviderSelect A provider for interacting with the file system.
 * @param documentProvider A provider for accessing document content.
 * @param languageProvider A provider for resolving the language of a file from its path.
 * @param workspaceProvider A provider for the workspace of the files.
 * @param contextCollectionTimeout The maximum allowed time to collect contexts.
 * @param iouThreshold The minimum IoU score required for a file to be considered a candidate.
 * @param preSortLimit The maximum number of files to evaluate before sorting and selecting the top results.
 */
class IntersectionOverUnionStrategy<Path : Any, Document : Any>(
    private val languages: List<Language>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val documentProvider: DocumentProvider<Path, Document>,
    languageProvider: LanguageProvider<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    private val contextCollectionTimeout: Duration = 500.toDuration(DurationUnit.MILLISECONDS),
    private val iouThreshold: Double = 0.0,
    private val preSortLimit: Int = 50
) : ContextCollectionStrategy<Path> {

    private val fileContextCollectorHelper = FileContextCollectorHelper(
        fileSystemProviderSelect = fileSystemProviderSelect,
        workspaceProvider = workspaceProvider,
        languageProvider = languageProvider
    )

    companion object {
        private const val LIMIT = 10
        const val NAME = "IntersectionOverUnion"
        // LIMIT is interpolated here, so this text follows its value.
        const val DESCRIPTION = "top-$LIMIT files by IoU metric `len(file_lines & other_file_lines) / len(file_lines | other_file_lines)`"
        // Lines are trimmed, blank lines dropped and duplicates merged. For example, "a\n  a\n\nb"
        // gives {a, b}, so a repeated line counts once in the metric.
        fun String.uniqueLines(): Set<String> = lines().map(String::trim).filter(String::isNotEmpty).toSet()
    }

    override suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>> {
        // A path with no document yields an empty flow rather than an error.
        val document = documentProvider.document(path) ?: return emptyFlow()
        val thisFileContents = documentProvider.text(document).toString()
        // This file is read once, when the method is called, and reused for every comparison.
        val thisFileLinesSet = thisFileContents.uniqueLines()

        // Get the parent directory from the file
        val parentDir = fileSystemProviderSelect.parent(path) ?: return emptyFlow()

        // The flow is cold, so traversal and reading start only when it is collected. The
        // preSortLimit cap applies before sorting, so the top LIMIT come from the first qualifying
        // files in traversal order, not from the whole directory.
        return flow {
            // Collect files under the parent directory
            val contexts = fileContextCollectorHelper
                .traverseAllProjectFilesFrom(listOf(parentDir), languages)
                .filter { it != path }
                .mapNotNull { otherFilePath ->
                    val otherDocument = documentProvider.document(otherFilePath) ?: return@mapNotNull null
                    val otherFileContents = documentProvider.text(otherDocument).toString()
                    val otherLines = otherFileContents.uniqueLines()
                    val iou = calculateIoU(thisFileLinesSet, otherLines)
                    // The text is kept so the chosen files need not be read a second time.
                    Triple(otherFilePath, otherFileContents, iou)
                }
                .filter { (_, _, iou) -> iou >= iouThreshold }
                .take(preSortLimit)
                .takeUntilTimeout(contextCollectionTimeout)
                .toList()
                .sortedByDescending { (_, _, iou) -> iou }
                .take(LIMIT)
                .map { (filePath, fileContents, _) ->
                    CollectedContext(filePath, listOf(fileContents), "IntersectionOverUnion")
                }
            // Nothing is emitted until collection, sorting and trimming finish. Whatever the
            // timeout lets through is still sorted before emitting.
            emitAll(contexts.asFlow())
        }
    }
}
