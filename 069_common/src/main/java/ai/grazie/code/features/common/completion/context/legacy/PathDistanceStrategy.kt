/*
 * Builds one context pipeline per instance and reuses it on every call. A path-distance collector
 * picks workspace files of the queried languages, the full-file extractor turns each one into
 * context, no scorer runs, and allContextPicker makes the final choice. emitContexts runs this
 * pipeline for the cursor's path and offset, with no count cap and a 300 ms timeout, then forwards
 * each result to the receiving flow collector.
 */
package ai.grazie.code.features.common.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlin.time.Duration.Companion.milliseconds

/**
 * Completion context collector legacy strategy -- PathDistance.
 *
 * Collect files sorted by their distance in the project file tree.
 * Collected context is the full file.
 *
 * @param queriedLanguages Files with these languages will be added to the context.
 */
class PathDistanceStrategy<Path : Any, Document : Any>(
    queriedLanguages: Set<Language>?,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
) : LegacyContextCollectionStrategy<Path> {
    override val name: String = "PathDistance"
    /**
     * Kotlin string templates turn a null queriedLanguages into the text "null" here.
     */
    override val description: String = "$queriedLanguages files sorted by the distance in a project file tree"

    /**
     * The list of scorers is empty, so the picker receives contexts without any computed metric.
     */
    private val pipeline: ContextCollectionPipeline<Path> = ContextCollectionPipeline(
        collector =  PathContextCollector(
            pathCollector = PathDistancePathCollector(queriedLanguages, languageProvider, fileSystemProviderSelect, workspaceProvider),
            extractor = FullFileExtractor(documentProvider)
        ),
        scorers = emptyList(),
        pickers = listOf(allContextPicker())
    )

    /**
     * This is an extension on the collector, so callers run it inside a flow builder, as
     * contexts() does.
     */
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        // Int.MAX_VALUE means no count cap is asked of the pipeline. asFlow turns the returned
        // collection into a flow, so emission only starts after collection has finished.
        pipeline.collectContext(path, offset, limit = Int.MAX_VALUE, contextCollectionTimeout = 300.milliseconds)
            .asFlow()
            .collect(this@emitContexts)
    }
}
