/*
 * Builds a context pipeline once per instance: files near the destination path are collected as
 * whole-file contexts, scored with a TF-IDF scorer, and passed to a picker configured with
 * TFIDFKey. Each emitContexts call runs that shared pipeline for one path and offset, then streams
 * the resulting list into the caller's flow collector.
 */
package ai.grazie.code.features.common.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileTFIDFContextScorer
import ai.grazie.code.features.common.completion.context.scorer.TFIDFKey
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow

/**
 * Uses TFIDF metric to score top-[maxIndexSize] files (which are chosen among [queriedLanguages]
 * by distance to the destination file and collected as full files).
 */
class TFIDFStrategy<Path, Document>(
    private val maxIndexSize: Int,
    queriedLanguages: Set<Language>?,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>
) : LegacyContextCollectionStrategy<Path> {
    /**
     * Built once at construction and reused by every emitContexts call; queriedLanguages goes to
     * the path collector unchanged, so a null set is passed through as is.
     */
    private val pipeline = ContextCollectionPipeline(
        collector = PathContextCollector(
            pathCollector = PathDistancePathCollector(
                queriedLanguages, languageProvider, fileSystemProviderSelect, workspaceProvider
            ),
            extractor = FullFileExtractor(documentProvider)
        ),
        scorers = listOf(FileTFIDFContextScorer(documentProvider)),
        pickers = listOf(MetricFilteringSortingPicker(TFIDFKey))
    )

    override val name: String = "TFIDF"

    /**
     * Text is fixed at construction, so with maxIndexSize 20 it reads "top files by TF-IDF metric
     * among 20 nearest files".
     */
    override val description: String = "top files by TF-IDF metric among $maxIndexSize nearest files"

    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        // The 300 millisecond duration is hard-coded and does not depend on any constructor
        // argument.
        val contexts = pipeline.collectContext(path, offset, maxIndexSize, 300.toDuration(DurationUnit.MILLISECONDS))
        // Forwards each context to the receiver in list order, suspending until all are emitted.
        contexts.asFlow().collect(this)
    }
}
