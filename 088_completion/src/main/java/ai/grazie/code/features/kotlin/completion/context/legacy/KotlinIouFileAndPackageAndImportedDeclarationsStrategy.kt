/*
 * Builds completion context from two sources: Kotlin declarations from files in the current
 * package and files the current file imports, and whole-file text from nearby, same-package and
 * imported files. At construction, three path sources are created inside a scope made just for
 * this pipeline. The package and import sources are wrapped with shareIn, so one instance of each
 * feeds both the declarations collector and the full-file collector. A line-overlap IoU scorer
 * rates the contexts, and two pickers narrow the result. emitContexts runs the pipeline for a path
 * and offset and forwards each result into the caller's flow.
 */
package ai.grazie.code.features.kotlin.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.AggregatedContextCollector
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.legacy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.path.shareIn
import ai.grazie.code.features.common.completion.context.picker.ByContextTypePicker
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.kotlin.completion.KotlinAiOneLineCompletionTask
import ai.grazie.code.features.kotlin.completion.context.extractor.KotlinDeclarationsContextExtractor
import ai.grazie.code.features.kotlin.completion.context.path.KotlinCurrentPackagePathCollector
import ai.grazie.code.features.kotlin.completion.context.path.KotlinImportedPathCollector
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinDeclarationsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asFlow

/**
 * The same packageCache instance is handed to both the package and the import collectors, so they
 * share its entries. By default it holds 500 entries with a 60-second time to live.
 */
class KotlinIouFileAndPackageAndImportedDeclarationsStrategy<Path, Document>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(capacity = 500, timeToLiveMillis = 60_000),
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration
) : LegacyContextCollectionStrategy<Path> {
    /**
     * with makes the new CoroutineScope the receiver, so `this` in the shareIn calls below refers
     * to that scope and not to the strategy.
     */
    private val pipeline = with(CoroutineScope(EmptyCoroutineContext)) {
        // This source is not shared and appears only in the full-file collector's list. It is
        // limited to the extensions KotlinAiOneLineCompletionTask lists as supported.
        val nearbyPaths = PathDistancePathCollector(
            extensions = KotlinAiOneLineCompletionTask.supportedLanguages,
            languageProvider = languageProvider,
            fileSystemProviderSelect = fileSystemProviderSelect,
            workspaceProvider = workspaceProvider
        )

        // Shared with WhileSubscribed and replay = Int.MAX_VALUE, because this one instance is
        // listed in both aggregated path collectors below.
        val packagePaths =
            KotlinCurrentPackagePathCollector(
                languageProvider = languageProvider,
                fileSystemProviderSelect = fileSystemProviderSelect,
                fileSystemProviderRead = fileSystemProviderRead,
                textSearchProviderPlain = textSearchProviderPlain,
                workspaceProvider = workspaceProvider,
                fileSearch = fileSearch,
                packageProvider = packageProvider,
                packageCache = packageCache,
                searchEverywhereLimit = searchEverywhereLimit,
                searchEverywhereTimeout = searchEverywhereTimeout,
            ).shareIn(
                scope = this,
                started = SharingStarted.WhileSubscribed(),
                replay = Int.MAX_VALUE
            )

        // Built with commentImports = true. Like packagePaths, it is shared under the same
        // settings because both collectors use it.
        val importedPaths =
            KotlinImportedPathCollector(
                commentImports = true,
                languageProvider = languageProvider,
                fileSystemProviderSelect = fileSystemProviderSelect,
                fileSystemProviderRead = fileSystemProviderRead,
                textSearchProviderPlain = textSearchProviderPlain,
                textSearchProviderRegex = textSearchProviderRegex,
                fileSearch = fileSearch,
                packageProvider = packageProvider,
                importsProvider = importsProvider,
                packageCache = packageCache,
                searchEverywhereLimit = searchEverywhereLimit,
                searchEverywhereTimeout = searchEverywhereTimeout,
            ).shareIn(
                scope = this,
                started = SharingStarted.WhileSubscribed(),
                replay = Int.MAX_VALUE
            )

        // The first collector pulls declarations from package and imported files. The second takes
        // full file text from nearby, package and imported files, so a package or imported file
        // can yield both kinds of context. FileLinesIOUContextScorer reads documents through
        // documentProvider to score them. The first picker filters and sorts on FileLinesIOUKey
        // with a metricUpperBound of 0.1 and a limit of 1. The second picker selects by the
        // declarations extractor's context type.
        ContextCollectionPipeline(
            collector = AggregatedContextCollector(
                listOf(
                    PathContextCollector(
                        paths = AggregatedPathCollector(
                            listOf(
                                packagePaths,
                                importedPaths,
                            )
                        ),
                        extractor = KotlinDeclarationsContextExtractor(declarationsProvider)
                    ),
                    PathContextCollector(
                        paths = AggregatedPathCollector(
                            listOf(
                                nearbyPaths,
                                packagePaths,
                                importedPaths,
                            )
                        ),
                        extractor = FullFileExtractor(documentProvider)
                    ),
                )
            ),
            scorers = listOf(FileLinesIOUContextScorer(documentProvider)),
            pickers = listOf(
                MetricFilteringSortingPicker(scoreMetric = FileLinesIOUKey, metricUpperBound = 0.1, limit = 1),
                ByContextTypePicker(KotlinDeclarationsContextExtractor.contextType)
            ),
        )
    }

    override val name: String = "IouFileAndPackagePublicAndImportedDeclarations"
    override val description: String =
        "One best Kotlin file by IoU metric if its IoU is greater or equal than a configurable threshold, " +
            "then as by PackagePublicAndImportedDeclarations"

    /**
     * The whole pipeline result is gathered before anything is emitted, then replayed into this
     * collector. maxLength is uncapped, and the timeout is a fixed 300 ms that does not use
     * searchEverywhereTimeout.
     */
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        pipeline.collectContext(path, offset, maxLength = Int.MAX_VALUE, timeout = 300.milliseconds).asFlow().collect(this)
    }
}
