/*
 * Gathers completion context from Kotlin declarations found in files that the current file
 * imports. The constructor wires an import-driven path collector and a declarations extractor into
 * a one-collector pipeline that has no scorers and a single all-context picker. Each emitContexts
 * call runs that pipeline for a path and caret offset, then forwards every collected context, in
 * order, into the caller's flow collector. The pipeline is built once per strategy instance and
 * reused on every call.
 */
package ai.grazie.code.features.kotlin.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.legacy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.kotlin.completion.context.extractor.KotlinDeclarationsContextExtractor
import ai.grazie.code.features.kotlin.completion.context.path.KotlinImportedPathCollector
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinDeclarationsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow

/**
 * The default packageCache holds up to 500 entries for 60_000 ms, which is 60 seconds.
 * searchEverywhereLimit and searchEverywhereTimeout are passed to the path collector unchanged.
 */
class KotlinImportedDeclarationsStrategy<Path>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(capacity = 500, timeToLiveMillis = 60_000),
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration
) : LegacyContextCollectionStrategy<Path> {
    /**
     * Built with commentImports = false. The combined IoU strategy builds the same collector with
     * true.
     */
    private val kotlinImportedPathCollector =
        KotlinImportedPathCollector(
            commentImports = false,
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
        )

    /**
     * Because the scorers list is empty, no metric is attached to the contexts, so selection
     * depends only on the single picker.
     */
    private val pipeline = ContextCollectionPipeline(
        collector = PathContextCollector(
            paths = kotlinImportedPathCollector,
            extractor = KotlinDeclarationsContextExtractor(declarationsProvider)
        ),
        scorers = emptyList(),
        pickers = listOf(allContextPicker()),
    )

    override val name: String = "ImportedDeclarations"
    override val description: String = "Kotlin declarations from files containing imported items"

    /**
     * The pipeline returns its whole result before anything is emitted; asFlow then replays it
     * into this collector. Passing Int.MAX_VALUE as maxLength puts no length cap on the call. The
     * 300 ms timeout is fixed here and does not depend on searchEverywhereTimeout.
     */
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        pipeline.collectContext(path, offset, maxLength = Int.MAX_VALUE, timeout = 300.milliseconds).asFlow().collect(this)
    }
}
