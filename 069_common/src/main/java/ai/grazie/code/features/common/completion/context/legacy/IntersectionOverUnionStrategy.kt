package ai.grazie.code.features.common.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlin.time.Duration.Companion.milliseconds

/**
 * Completion context collector legacy strategy -- IntersectionOverUnion.
 *
 * Get files from the workspace, calculate the IoU metric for each file, and return the top files by the metric.
 * Metric is the `lines_of_code(file_containing_cursor & other_file) / lines_of_code(file_containing_cursor | other_file).`
 * Collected context is the full file.
 *
 * @param queriedLanguages Files with these languages will be added to the context.
 * @param preSortLimit The limit passed to the picker that sorts the files by the IoU metric.
 */
class IntersectionOverUnionStrategy<Path : Any, Document : Any>(
    queriedLanguages: Set<Language>?,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    preSortLimit: Int = 50,
) : LegacyContextCollectionStrategy<Path> {
    override val name: String = "IntersectionOverUnion"
    /**
     * queriedLanguages is interpolated as is, so a null set shows as "null" in the description.
     */
    override val description: String = "top $queriedLanguages files by IoU metric `len(file_lines & other_file_lines) / len(file_lines | other_file_lines)`"

    /**
     * Built once per strategy. The scorer attaches FileLinesIOUKey, which the picker sorts on. The
     * picker then keeps at most preSortLimit files (default 50).
     */
    private val pipeline: ContextCollectionPipeline<Path> = ContextCollectionPipeline(
        collector =  PathContextCollector(
            pathCollector = PathDistancePathCollector(queriedLanguages, languageProvider, fileSystemProviderSelect, workspaceProvider),
            extractor = FullFileExtractor(documentProvider)
        ),
        scorers = listOf(FileLinesIOUContextScorer(documentProvider)),
        pickers = listOf(MetricFilteringSortingPicker(metricKey = FileLinesIOUKey, limit = preSortLimit))
    )

    /**
     * Contexts reach this collector only after collectContext has returned its whole result, and
     * in the order it returned them.
     */
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        // With Int.MAX_VALUE the pipeline limit does not trim anything, so the picker's
        // preSortLimit bounds the count. The 300 ms timeout bounds the collection time.
        pipeline.collectContext(path, offset, limit = Int.MAX_VALUE, contextCollectionTimeout = 300.milliseconds)
            .asFlow()
            .collect(this@emitContexts)
    }
}
