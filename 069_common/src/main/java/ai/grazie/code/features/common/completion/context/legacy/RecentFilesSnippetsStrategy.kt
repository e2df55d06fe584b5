package ai.grazie.code.features.common.completion.context.legacy

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FixedWindowIOUKey
import ai.grazie.code.features.common.completion.context.extractor.FixedWindowIOUSnippetExtractor
import ai.grazie.code.features.common.completion.context.path.RecentFilesPathCollector
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlin.time.Duration.Companion.milliseconds

/**
 * Completion context collector legacy strategy -- RecentFilesSnippets.
 *
 * Get the recent files and extract snippets from them.
 * The snippets are sorted by the fixed window IoU metric, and only those with a metric above 0.001 are kept.
 * Collected context is the snippet.
 *
 * @param recentFilesLimit The number of the most recent files
 * @param queriedLanguages Files with these languages will be added to the context.
 */
class RecentFilesSnippetsStrategy<Path : Any, Document : Any>(
    private val recentFilesLimit: Int,
    queriedLanguages: Set<Language>?,
    languageProvider: LanguageProvider<Path>,
    editorActivityProvider: EditorActivityProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
) : LegacyContextCollectionStrategy<Path> {
    override val name: String = "RecentFilesSnippets"
    /**
     * A null queriedLanguages shows as "null" in this description.
     */
    override val description: String = "Best $queriedLanguages snippets from recent files by fixed window IoU metric"

    /**
     * No scorer is listed because the picker's FixedWindowIOUKey comes from
     * FixedWindowIOUSnippetExtractor. The 0.001 threshold drops snippets with near-zero overlap.
     */
    private val pipeline: ContextCollectionPipeline<Path> = ContextCollectionPipeline(
        collector =  PathContextCollector(
            pathCollector = RecentFilesPathCollector(queriedLanguages, languageProvider, editorActivityProvider),
            extractor = FixedWindowIOUSnippetExtractor(documentProvider)
        ),
        scorers = emptyList(),
        pickers = listOf(MetricFilteringSortingPicker(metricKey = FixedWindowIOUKey, threshold = 0.001))
    )

    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        // Unlike the other strategies, this call passes recentFilesLimit as the pipeline limit
        // instead of Int.MAX_VALUE.
        pipeline.collectContext(path, offset, limit = recentFilesLimit, contextCollectionTimeout = 300.milliseconds)
            .asFlow()
            .collect(this@emitContexts)
    }
}
