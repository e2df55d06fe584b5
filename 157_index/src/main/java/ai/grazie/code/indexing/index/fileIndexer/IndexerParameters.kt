/*
 * Bundles what a file indexer needs into one value, with defaults for the optimization mode and
 * the chunking hook.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.index.IndexableFileProvider
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.provider.IndexingStats
import ai.grazie.code.indexing.types.telemetry.TelemetryTracer
import java.nio.file.Path

data class IndexerParameters(
    var entityProviders: List<IndexableEntityProvider<*, Path>>,
    val indexableFileProvider: IndexableFileProvider<Path>,
    val fileSystemProvider: EmbFileSystemProvider<Path>,
    val indexingStats: IndexingStats?,
    val progressReporter: IndexingProgressReporter?,
    val optimizationMode: OptimizationMode = OptimizationMode.USER,
    val tracer: TelemetryTracer,
    val languageProvider: EmbLanguageProvider<Path>,
    val fileChunkingHook: suspend (Path, List<IndexableEntity>) -> Unit = { _, _ -> },
)
