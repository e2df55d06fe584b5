/*
 * Supplies code-completion context for a Kotlin file by gathering Kotlin files from the same and
 * nearby packages and emitting each one's full text. The constructor passes its providers, the
 * package cache and the search-everywhere limits to a KotlinPackageDistancePathCollector. That
 * collector is paired with a FullFileExtractor inside a PathContextCollector, which feeds a
 * ContextCollectionPipeline with an empty second list and allContextPicker as its only picker.
 * Each emitContexts call runs that pipeline once for the given path and offset, then forwards the
 * results into the caller's flow.
 */
package ai.grazie.code.features.kotlin.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.legacy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.kotlin.completion.context.path.KotlinPackageDistancePathCollector
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow

class KotlinPackageDistanceStrategy<Path : Any, Document : Any>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration
) : LegacyContextCollectionStrategy<Path> {
    override val name: String = "PackageDistance"

    override val description: String = "Kotlin files from the current and nearby packages"

    /**
     * Built once per strategy instance, so the packageCache it holds is reused by every
     * emitContexts call on this instance.
     */
    private val kotlinPackageDistancePathCollector = KotlinPackageDistancePathCollector(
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
     * Built once and reused for every call, so each request goes through the same collector,
     * extractor and picker.
     */
    private val pipeline = ContextCollectionPipeline(
        PathContextCollector(
            pathCollector = kotlinPackageDistancePathCollector,
            extractor = FullFileExtractor(documentProvider)
        ),
        listOf(),
        listOf(allContextPicker())
    )

    // Collects without a size limit, bounded only by a 300 ms timeout
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        // The whole result is gathered before anything is emitted, so the caller receives no
        // context until collectContext returns.
        val contexts = pipeline.collectContext(path, offset, Int.MAX_VALUE, 300.toDuration(DurationUnit.MILLISECONDS))
        // Passing this as the collector re-emits each gathered context into the outer flow in the
        // order the pipeline returned them.
        contexts.asFlow().collect(this)
    }
}
