/*
 * Builds a narrower Kotlin context-collection strategy that gathers declarations only from files
 * of the current package. A single package path collector feeds a declarations extractor inside a
 * pipeline with one picker that keeps all context. Each emitContexts call runs that pipeline for
 * the given file and offset and forwards the results to the calling flow collector. Without an
 * imported-path collector it needs neither the regex search nor the imports provider.
 */
package ai.grazie.code.features.kotlin.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.legacy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.kotlin.completion.context.extractor.KotlinDeclarationsContextExtractor
import ai.grazie.code.features.kotlin.completion.context.path.KotlinCurrentPackagePathCollector
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinDeclarationsProvider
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
 * by including only the current package's public declarations.
 */
class KotlinPackageDeclarationsStrategy<Path : Any>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration
) : LegacyContextCollectionStrategy<Path> {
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
     * Unlike the combined strategy, the path collector is passed straight to PathContextCollector
     * with no aggregation step. The pipeline and the collector's packageCache live as long as this
     * strategy.
     */
    private val pipeline: ContextCollectionPipeline<Path> = ContextCollectionPipeline(
        PathContextCollector(
            kotlinCurrentPackagePathCollector,
            KotlinDeclarationsContextExtractor(declarationsProvider)
        ),
        emptyList(),
        listOf(
            allContextPicker()
        )
    )

    /**
     * Differs from the combined strategy's name, PackagePublicAndImportedDeclarations, so the two
     * strategies can be told apart by name.
     */
    override val name: String = "PackagePublicDeclarations"
    override val description: String = "Kotlin declarations from the current package"

    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        // Runs the pipeline with the same Int.MAX_VALUE and 300 ms arguments as the combined
        // strategy, then re-emits each result in order into this collector once collectContext has
        // returned.
        pipeline.collectContext(path, offset, Int.MAX_VALUE, 300.milliseconds).asFlow().collect(this)
    }
}
