/*
 * Builds a Kotlin context-collection strategy that gathers declarations from files of the current
 * package and from imported files, then hands them to a pipeline. Construction wires the passed
 * providers into two path collectors that share one package cache. An aggregated path collector
 * combines them, and the pipeline pairs it with a declarations extractor and a single picker that
 * keeps all context. Each emitContexts call runs the pipeline once for the given file and offset
 * and forwards every collected context to the calling flow collector.
 */
package ai.grazie.code.features.kotlin.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.legacy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.kotlin.completion.context.extractor.KotlinDeclarationsContextExtractor
import ai.grazie.code.features.kotlin.completion.context.path.KotlinCurrentPackagePathCollector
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
 * Represents a strategy for collecting contexts for Kotlin,
 * by including both the current package's public declarations and imported declarations.
 */
class KotlinPackageAndImportedDeclarationsStrategy<Path : Any>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration
) : LegacyContextCollectionStrategy<Path> {
    /**
     * Finds paths belonging to the caller's current package. It gets the same packageCache
     * instance as the imported collector below, so package-to-paths lookups made by one are
     * visible to the other for the lifetime of this strategy.
     */
    private val kotlinCurrentPackagePathCollector: KotlinCurrentPackagePathCollector<Path> =
        KotlinCurrentPackagePathCollector(
            languageProvider,
            fileSystemProviderSelect,
            fileSystemProviderRead,
            textSearchProviderPlain,
            workspaceProvider,
            fileSearch,
            packageProvider,
            packageCache,
            searchEverywhereLimit,
            searchEverywhereTimeout
        )

    /**
     * Finds paths reached through the file's imports. Unlike the package collector, it also uses
     * the regex text search and the imports provider but not the workspace provider.
     */
    private val kotlinImportedPathCollector: KotlinImportedPathCollector<Path> =
        KotlinImportedPathCollector(
            false,
            languageProvider,
            fileSystemProviderSelect,
            fileSystemProviderRead,
            textSearchProviderPlain,
            textSearchProviderRegex,
            fileSearch,
            packageProvider,
            importsProvider,
            packageCache,
            searchEverywhereLimit,
            searchEverywhereTimeout
        )

    /**
     * Built once per strategy. The aggregated collector gets the package collector before the
     * imported one, the order the description below names. The empty list is the pipeline's second
     * argument, and allContextPicker is its only picker.
     */
    private val pipeline = ContextCollectionPipeline(
        PathContextCollector(
            AggregatedPathCollector(
                listOf(
                    kotlinCurrentPackagePathCollector,
                    kotlinImportedPathCollector
                )
            ),
            KotlinDeclarationsContextExtractor(declarationsProvider)
        ),
        emptyList(),
        listOf(
            allContextPicker()
        )
    )

    override val name: String = "PackagePublicAndImportedDeclarations"
    override val description: String = "PackagePublicDeclarations, then ImportedDeclarations"

    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        // collectContext is called with Int.MAX_VALUE and 300 ms, the same values as the
        // package-only strategy. Its result is turned into a flow, and each element is passed in
        // order to this, the downstream collector that emitContexts extends, so nothing is emitted
        // until collectContext returns.
        pipeline.collectContext(path, offset, Int.MAX_VALUE, 300.milliseconds).asFlow().collect(this)
    }
}
