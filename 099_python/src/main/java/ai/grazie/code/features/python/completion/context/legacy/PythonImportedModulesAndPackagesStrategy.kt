package ai.grazie.code.features.python.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.legacy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.python.completion.context.path.PythonImportsPathCollector
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow

/**
 * [LegacyContextCollectionStrategy] that provides the Python files from the imported Python modules and packages.
 *
 * @param languageProvider for [Path] only to check the file's language
 * @param fileSystemProviderSelect for [Path] only to query the environment
 * @param fileSystemProviderRead for [Path] only to read imported files
 * @param documentProvider for appropriate [Document] extraction
 * @param workspaceProvider to get workspace-scoped context from the search within the workspace
 * @param fileSearchAPI to search files with the list of imported modules and packages in the workspace and in the
 *    environment (site-packages)
 * @param importsProvider to extract the imported modules and packages from the file
 * @param searchCache the cache to store the search results of the imported modules and packages
 * @param searchEverywhereTimeout the timeout for the search of the imported modules and packages
 */
public class PythonImportedModulesAndPackagesStrategy<Path : Any, Document : Any>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchAPI: WorkspaceProvider.FileSearch<Path>,
    importsProvider: PythonImportsProvider<Path>,
    searchCache: SuspendableCache<PythonImportsProvider.ImportedQualifiedName, List<Path>> = Caching.suspendable(500, 60000),
    searchEverywhereTimeout: Duration
) : LegacyContextCollectionStrategy<Path> {
    override val name: String = "ImportedModulesAndPackages"
    override val description: String = "Python files from the imported modules and packages"

    /**
     * Created once per instance, so searchCache and searchEverywhereTimeout are fixed for the
     * strategy's lifetime.
     */
    private val pythonImportsPathCollector = PythonImportsPathCollector(
        languageProvider,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        workspaceProvider,
        fileSearchAPI,
        importsProvider,
        searchCache,
        searchEverywhereTimeout
    )

    /**
     * Each imported file is taken in full by FullFileExtractor. The scorer uses its default header
     * setting, and the picker reads FileLinesIOUKey, so the scorer and the picker metric must stay
     * matched.
     */
    private val pipeline = ContextCollectionPipeline(
        collector = PathContextCollector(pythonImportsPathCollector, FullFileExtractor(documentProvider)),
        scorers = listOf(FileLinesIOUContextScorer(documentProvider)),
        pickers = listOf(MetricFilteringSortingPicker(metric = FileLinesIOUKey))
    )

    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(
        path: Path,
        offset: Int
    ) {
        // The same fixed 300 ms deadline as the declarations strategy. It is not derived from
        // searchEverywhereTimeout.
        val searchDeadline = 300.toDuration(DurationUnit.MILLISECONDS)

        // maxContextLength = Int.MAX_VALUE means whole files are never cut to a length limit at
        // this stage.
        val contexts = pipeline.collectContext(
            path = path,
            offset = offset,
            maxContextLength = Int.MAX_VALUE,
            timeout = searchDeadline
        )

        // The collected list is replayed into this collector in order, and only after collection
        // is complete.
        contexts.asFlow().collect(this)
    }
}
