/*
 * Legacy retrieval strategy that gathers candidate contexts from three sources: the current file
 * (when enabled), recent files and files near the current path. It extracts contexts with the RAG
 * settings, scores each one with a text encoder and keeps the best by a metric threshold and by
 * per-file and total caps. Everything is wired into one pipeline at construction. emitContexts
 * runs that pipeline for each request and forwards the picked list.
 */
package ai.grazie.code.features.common.completion.context.legacy

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullLineRagContextExtractor
import ai.grazie.code.features.common.completion.context.extractor.RAGSettings
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.path.CurrentPathCollector
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.path.RecentFilesPathCollector
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FullLineRagContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FullLineRagKey
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow

class FullLineRagStrategy<Path, Document>(
    private val settings: RAGSettings,
    queriedLanguages: Set<Language>?,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    editorActivityProvider: EditorActivityProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textEncoder: TextEncoder,
) : LegacyContextCollectionStrategy<Path> where Path : Any, Document : Any {

    override val name = "FullLineRag"
    override val description = "Best chunks from recent and nearby files by fixed window IoU metric"

    private val pipeline = ContextCollectionPipeline(
        contextCollector = PathContextCollector(
            pathCollector = AggregatedPathCollector(
                listOfNotNull(
                    CurrentPathCollector<Path>().takeIf { settings.fromTheSameFile },
                    RecentFilesPathCollector(
                        languages = queriedLanguages,
                        languageProvider = languageProvider,
                        editorActivityProvider = editorActivityProvider,
                    ),
                    PathDistancePathCollector(
                        languages = queriedLanguages,
                        languageProvider = languageProvider,
                        fileSystemProvider = fileSystemProviderSelect,
                        workspaceProvider = workspaceProvider,
                    ),
                ),
            ),
            contextExtractor = FullLineRagContextExtractor(settings, documentProvider),
        ),
        scorers = listOf(
            FullLineRagContextScorer(
                documentProvider = documentProvider,
                textEncoder = textEncoder,
                chunkSize = settings.chunkSize,
            ),
        ),
        pickers = listOf(
            MetricFilteringSortingPicker(
                key = FullLineRagKey,
                threshold = settings.chunksFilterThreshold,
                maxPerFile = settings.maxChunksToRetrieve,
                withMax = settings.maxChunksNumber,
            ),
        ),
    )

    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(
        path: Path,
        offset: Int,
    ) {
        // As in the directory strategy, Int.MAX_VALUE leaves only the 300 ms window to bound
        // gathering from all sources. The encoder-based scoring and the picking run after that
        // window on the collected list, so they add latency beyond the 300 ms.
        pipeline.collectContext(
            path = path,
            offset = offset,
            preScoreLimit = Int.MAX_VALUE,
            preScoreTimeout = 300.milliseconds,
        ).asFlow().collect(this)
    }
}
