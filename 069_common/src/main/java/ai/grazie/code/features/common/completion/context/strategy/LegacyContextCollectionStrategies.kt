/*
 * Builds the legacy context collection strategies. Each strategy except the file-only one is a
 * LegacyContextCollectionStrategyDelegate given a name, a readable description and a lambda that
 * creates a ContextCollectionStrategy pipeline: a PathContextCollector (which files to read and
 * how to cut them), a list of scorers that attach metrics, and a list of pickers that choose what
 * to keep. The strategies differ in where files come from (one directory, a distance walk, recent
 * files, or a mix), in what is taken from each file (whole file, one best window, or chunks), and
 * in which metric decides. The delegate also receives a numeric limit and a soft timeout,
 * DEFAULT_SOFT_TIMEOUT unless the caller gives one.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FixedWindowIOUKey
import ai.grazie.code.features.common.completion.context.extractor.FixedWindowIOUSnippetExtractor
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.extractor.FullLineRagContextExtractor
import ai.grazie.code.features.common.completion.context.legacy.FileStrategy
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.path.CurrentDirectoryFilesPathCollector
import ai.grazie.code.features.common.completion.context.path.CurrentPathCollector
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.path.RecentFilesPathCollector
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.common.completion.context.scorer.FileTFIDFContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FullLineRagContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FullLineRagKey
import ai.grazie.code.features.common.completion.context.scorer.TFIDFKey
import ai.grazie.code.features.common.completion.strategies.RAGSettings
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/*
 * The common legacy strategies: each is a ContextCollectionStrategy run through LegacyContextCollectionStrategyDelegate.
 * A strategy takes its configuration from `configurations` under its name (e.g. "Directory" to a
 * DirectoryStrategyConfiguration); a missing or mistyped entry gives the default configuration.
 */

private val DEFAULT_SOFT_TIMEOUT = 300.milliseconds

/** The file being completed only: no other context. */
@Suppress("UNUSED_PARAMETER")
fun <Path> legacyFileStrategy(configurations: Map<String, Any?> = emptyMap()): LegacyContextCollectionStrategy<Path> = FileStrategy()

/**
 * Whole files from the directory of the file being completed, with no scoring and every context
 * picked. The stored configuration supplies both the path collector's size limit and the common
 * configuration passed to ContextCollectionStrategy.
 */
fun <Path> legacyDirectoryStrategy(
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = DEFAULT_SOFT_TIMEOUT,
    configurations: Map<String, Any?> = emptyMap(),
): LegacyContextCollectionStrategy<Path> {
    // The name is both the key read from configurations and the name given to the delegate, so
    // changing it also changes which map entry is used.
    val name = "Directory"
    val configuration = configurations.configuration(name, DirectoryStrategyConfiguration())
    // The description interpolates queriedLanguages through its string form.
    return LegacyContextCollectionStrategyDelegate(name, "$queriedLanguages files from the current directory", {
        // With no scorers and allContextPicker, every suitable file of the directory reaches the
        // picked list in listing order; any cap comes from preScoreLimit, softTimeout and the
        // common configuration handed on here.
        ContextCollectionStrategy(
            PathContextCollector(
                CurrentDirectoryFilesPathCollector(
                    queriedLanguages, languageProvider, fileSystemProviderSelect, fileSystemProviderRead,
                    configuration.getPathCollectorConfiguration(),
                ),
                FullFileExtractor(documentProvider),
            ),
            scorers = emptyList(),
            pickers = listOf(allContextPicker()),
            workspaceProvider, documentProvider, configuration.getCommonStrategyConfiguration(),
        )
    }, preScoreLimit, softTimeout)
}

/**
 * Same shape as the directory strategy, but PathDistancePathCollector walks the workspace outward
 * from the file's directory instead of reading one directory.
 */
fun <Path> legacyPathDistanceStrategy(
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = DEFAULT_SOFT_TIMEOUT,
    configurations: Map<String, Any?> = emptyMap(),
): LegacyContextCollectionStrategy<Path> {
    val name = "PathDistance"
    val configuration = configurations.configuration(name, PathDistanceStrategyConfiguration())
    return LegacyContextCollectionStrategyDelegate(name, "$queriedLanguages files sorted by the distance in a project file tree", {
        // No scorers here either, so the contexts stay in the collector's directory order, which
        // the all-context picker keeps unchanged.
        ContextCollectionStrategy(
            PathContextCollector(
                PathDistancePathCollector(
                    queriedLanguages, languageProvider, fileSystemProviderSelect, fileSystemProviderRead, workspaceProvider,
                    configuration.getPathCollectorConfiguration(),
                ),
                FullFileExtractor(documentProvider),
            ),
            scorers = emptyList(),
            pickers = listOf(allContextPicker()),
            workspaceProvider, documentProvider, configuration.getCommonStrategyConfiguration(),
        )
    }, preScoreLimit, softTimeout)
}

/**
 * Whole files from the distance walk, each scored by the IoU of its unique trimmed lines with
 * those of the file being completed, then filtered and sorted by that score.
 */
fun <Path> legacyIntersectionOverUnionStrategy(
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = DEFAULT_SOFT_TIMEOUT,
    configurations: Map<String, Any?> = emptyMap(),
): LegacyContextCollectionStrategy<Path> {
    val name = "IntersectionOverUnion"
    val configuration = configurations.configuration(name, IntersectionOverUnionStrategyConfiguration())
    // The backquoted formula in the description is text only; the metric itself is computed by
    // FileLinesIOUContextScorer.
    return LegacyContextCollectionStrategyDelegate(
        name,
        "top $queriedLanguages files by IoU metric `len(file_lines & other_file_lines) / len(file_lines | other_file_lines)`",
        {
            // The picker gets iouThreshold and preSortLimit but no postSortLimit. For example,
            // with threshold 0.1, preSortLimit 2 and scores 0.05, 0.3, 0.2, 0.4 in collection
            // order: 0.05 fails the threshold, 0.3 and 0.2 fill the limit, 0.4 is never reached,
            // and the result is [0.3, 0.2]. The delegate's preScoreLimit is a separate value from
            // the configuration's preSortLimit.
            ContextCollectionStrategy(
                PathContextCollector(
                    PathDistancePathCollector(
                        queriedLanguages, languageProvider, fileSystemProviderSelect, fileSystemProviderRead, workspaceProvider,
                        configuration.getPathCollectorConfiguration(),
                    ),
                    FullFileExtractor(documentProvider),
                ),
                scorers = listOf(FileLinesIOUContextScorer(documentProvider)),
                pickers = listOf(MetricFilteringSortingPicker(FileLinesIOUKey, configuration.iouThreshold, configuration.preSortLimit)),
                workspaceProvider, documentProvider, configuration.getCommonStrategyConfiguration(),
            )
        },
        preScoreLimit, softTimeout,
    )
}

/** At most [maxIndexSize] nearest files are scored. */
fun <Path> legacyTFIDFStrategy(
    maxIndexSize: Int,
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    softTimeout: Duration = DEFAULT_SOFT_TIMEOUT,
    configurations: Map<String, Any?> = emptyMap(),
): LegacyContextCollectionStrategy<Path> {
    // maxIndexSize is given to the delegate where the other strategies give preScoreLimit, and it
    // also appears in the description.
    val name = "TFIDF"
    val configuration = configurations.configuration(name, TFIDFStrategyConfiguration())
    return LegacyContextCollectionStrategyDelegate(name, "top files by TF-IDF metric among $maxIndexSize nearest files", {
        // TF-IDF needs the whole list: the index is built from the words of every context handed
        // to the scorer, so each context's score depends on which other files were collected. A
        // NaN similarity is stored as 0.0, so it passes only a threshold of 0.0 or below, or no
        // threshold at all.
        ContextCollectionStrategy(
            PathContextCollector(
                PathDistancePathCollector(
                    queriedLanguages, languageProvider, fileSystemProviderSelect, fileSystemProviderRead, workspaceProvider,
                    configuration.getPathCollectorConfiguration(),
                ),
                FullFileExtractor(documentProvider),
            ),
            scorers = listOf(FileTFIDFContextScorer(documentProvider)),
            pickers = listOf(MetricFilteringSortingPicker(TFIDFKey, configuration.tfidfThreshold, configuration.preSortLimit)),
            workspaceProvider, documentProvider, configuration.getCommonStrategyConfiguration(),
        )
    }, maxIndexSize, softTimeout)
}

/** Snippets of at most [recentFilesLimit] recent files are scored. */
fun <Path> legacyRecentFilesSnippetsStrategy(
    recentFilesLimit: Int,
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    editorActivityProvider: EditorActivityProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    softTimeout: Duration = DEFAULT_SOFT_TIMEOUT,
    configurations: Map<String, Any?> = emptyMap(),
): LegacyContextCollectionStrategy<Path> {
    // Recent files are cut by FixedWindowIOUSnippetExtractor, which stores FixedWindowIOUKey while
    // extracting, so no scorer runs before the picker filters and sorts by that key.
    val name = "RecentFilesSnippets"
    val configuration = configurations.configuration(name, RecentFilesSnippetsStrategyConfiguration())
    // recentFilesLimit takes the preScoreLimit slot of the delegate.
    return LegacyContextCollectionStrategyDelegate(name, "Best $queriedLanguages snippets from recent files by fixed window IoU metric", {
        // Here the recent-files collector receives the read provider, so recent files over the
        // size limit are dropped; workspaceProvider reaches only ContextCollectionStrategy, not
        // the collector.
        ContextCollectionStrategy(
            PathContextCollector(
                RecentFilesPathCollector(
                    queriedLanguages, languageProvider, editorActivityProvider, fileSystemProviderRead,
                    configuration.getPathCollectorConfiguration(),
                ),
                FixedWindowIOUSnippetExtractor(documentProvider, FixedWindowIOUSnippetExtractor.Configuration(configuration.iouWindowSize)),
            ),
            scorers = emptyList(),
            pickers = listOf(MetricFilteringSortingPicker(FixedWindowIOUKey, configuration.iouThreshold, configuration.preSortLimit)),
            workspaceProvider, documentProvider, configuration.getCommonStrategyConfiguration(),
        )
    }, recentFilesLimit, softTimeout)
}

/** Its configuration is a [RAGSettings]. */
fun <Path> legacyFullLineRagStrategy(
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    editorActivityProvider: EditorActivityProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    encoder: TextEncoder,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = DEFAULT_SOFT_TIMEOUT,
    configurations: Map<String, Any?> = emptyMap(),
): LegacyContextCollectionStrategy<Path> {
    val name = "FullLineRag"
    // The entry stored under this name is a RAGSettings itself, not a strategy configuration, so
    // ContextCollectionStrategy gets a default Configuration and the recent and distance
    // collectors keep the default size limit.
    val settings = configurations.configuration(name, RAGSettings())
    return LegacyContextCollectionStrategyDelegate(name, "Best chunks from recent and nearby files by fixed window IoU metric", {
        // Paths come from the current file only when fromTheSameFile is set (takeIf gives null
        // otherwise and listOfNotNull drops it), then recent files, then the distance walk, each
        // path once. The recent collector gets no read provider, so recent files are not
        // size-checked.
        ContextCollectionStrategy(
            PathContextCollector(
                AggregatedPathCollector(
                    listOfNotNull(
                        CurrentPathCollector<Path>().takeIf { settings.fromTheSameFile },
                        RecentFilesPathCollector(queriedLanguages, languageProvider, editorActivityProvider),
                        PathDistancePathCollector(queriedLanguages, languageProvider, fileSystemProviderSelect, fileSystemProviderRead, workspaceProvider),
                    )
                ),
                FullLineRagContextExtractor(settings, documentProvider),
            ),
            scorers = listOf(FullLineRagContextScorer(documentProvider, encoder, settings.chunkSize)),
            pickers = listOf(
                MetricFilteringSortingPicker(FullLineRagKey, settings.chunksFilterThreshold, settings.maxChunksToRetrieve, settings.maxChunksNumber)
            ),
            workspaceProvider, documentProvider, ContextCollectionStrategy.Configuration(),
        )
    }, preScoreLimit, softTimeout)
}

/** The configuration stored under [name] when it has the expected type, else [default]. */
internal inline fun <reified Configuration> Map<String, Any?>.configuration(name: String, default: Configuration): Configuration =
    get(name) as? Configuration ?: default

/** Whether [path] lies in the workspace and is not left out of it. */
internal suspend fun <Path> WorkspaceProvider<Path>.contains(path: Path): Boolean =
    findWorkspaceRoot(path) != null && !isExcluded(path)
