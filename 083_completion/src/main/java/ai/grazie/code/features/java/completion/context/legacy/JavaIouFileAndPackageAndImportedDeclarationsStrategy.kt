/*
 * Builds completion context for a Java file from three path sources: nearby files ranked by path
 * distance, files in the current package, and files reached through imports. Package and imported
 * paths feed two extractors, one producing declaration contexts and one producing whole-file
 * contexts, and an aggregated collector merges their results. Every context is then scored by a
 * line-based IoU metric computed with the document provider. Two pickers, one keyed on that metric
 * and one on the declarations context type, decide what is returned. emitContexts runs this for a
 * path and offset and streams the outcome to the caller.
 */
package ai.grazie.code.features.java.completion.context.legacy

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
import ai.grazie.code.features.java.completion.JavaAiOneLineCompletionTask
import ai.grazie.code.features.java.completion.context.extractor.JavaDeclarationsContextExtractor
import ai.grazie.code.features.java.completion.context.path.JavaCurrentPackagePathCollector
import ai.grazie.code.features.java.completion.context.path.JavaImportedPathCollector
import ai.grazie.code.features.java.completion.context.providers.JavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaPackageProvider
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
 * Takes the same providers as the imported-declarations strategy plus a WorkspaceProvider, which
 * is passed to the nearby-path and current-package collectors. The same defaults apply to the
 * package provider, the imports provider and the package cache.
 */
class JavaIouFileAndPackageAndImportedDeclarationsStrategy<Path, Document : Any>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    searchEverywhereLimit: Int = 50,
    searchEverywhereTimeout: Duration = 300.milliseconds,
): LegacyContextCollectionStrategy<Path> {
    override val name: String = "IouFileAndPackagePublicAndImportedDeclarations"
    override val description: String = "One best Java file by IoU metric if its IoU is greater or equal than a configurable threshold, then as by PackagePublicAndImportedDeclarations"

    /**
     * The collector is assembled inside run so the scope and shared path collectors stay local
     * while both PathContextCollectors reuse them. After the collector come the scorer list, which
     * adds the FileLinesIOUContextScorer metric, and the picker list. That list holds
     * MetricFilteringSortingPicker on FileLinesIOUKey with 0.10 and limit 1, followed by
     * ByContextTypePicker for the declarations context type.
     */
    private val pipeline = ContextCollectionPipeline(
        run {
            // CoroutineScope builds a scope from an empty context, adding its own Job, and this
            // scope is the sharing scope for both shared path collectors below.
            val scope = CoroutineScope(EmptyCoroutineContext)

            // Left unshared because only the full-file collector consumes nearby paths, restricted
            // to the languages JavaAiOneLineCompletionTask reports as supported.
            val nearbyPaths = PathDistancePathCollector(JavaAiOneLineCompletionTask.supportedLanguages, languageProvider, fileSystemProviderSelect, workspaceProvider)

            // Package and imported paths are shared, since both context collectors below consume them
            val packagePaths = JavaCurrentPackagePathCollector(languageProvider, fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain, workspaceProvider, fileSearch, packageProvider, packageCache)
                .shareIn(scope, SharingStarted.WhileSubscribed(), Int.MAX_VALUE)
            // findClasses is true here, unlike in the plain imported-declarations strategy; all
            // other arguments match that strategy's collector.
            val importedPaths = JavaImportedPathCollector(
                findClasses = true,
                languageProvider, fileSystemProviderSelect, fileSystemProviderRead,
                textSearchProviderPlain, textSearchProviderRegex, fileSearch,
                packageProvider, importsProvider, packageCache,
                searchEverywhereLimit, searchEverywhereTimeout,
            ).shareIn(scope, SharingStarted.WhileSubscribed(), Int.MAX_VALUE)

            // Declarations come only from package and imported files, while whole files also come
            // from nearby files. A package or imported file can therefore yield both a
            // declarations context and a full-file context.
            AggregatedContextCollector(
                listOf(
                    PathContextCollector(
                        AggregatedPathCollector(
                            listOf(
                                packagePaths,
                                importedPaths,
                            )
                        ),
                        JavaDeclarationsContextExtractor(declarationsProvider),
                    ),
                    PathContextCollector(
                        AggregatedPathCollector(
                            listOf(
                                nearbyPaths,
                                packagePaths,
                                importedPaths,
                            )
                        ),
                        FullFileExtractor(documentProvider),
                    ),
                )
            )
        },

        listOf(
            FileLinesIOUContextScorer(documentProvider),
        ),

        listOf(
            MetricFilteringSortingPicker(FileLinesIOUKey, 0.10, limit = 1),
            ByContextTypePicker(JavaDeclarationsContextExtractor.contextType),
        ),
    )

    /**
     * The limit is Int.MAX_VALUE and the timeout is a hard-coded 300 ms, independent of
     * searchEverywhereTimeout. Contexts are forwarded one by one into the receiving collector in
     * the order the pipeline returns them.
     */
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        pipeline.collectContext(path, offset, limit = Int.MAX_VALUE, timeout = 300.milliseconds).asFlow().collect(this)
    }
}
