package ai.grazie.code.features.python.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.legacy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.python.completion.context.extractor.PythonDeclarationsContextExtractor
import ai.grazie.code.features.python.completion.context.path.PythonImportsPathCollector
import ai.grazie.code.features.python.completion.context.providers.PythonDeclarationsProvider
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
 * [LegacyContextCollectionStrategy] that provides the Python declarations/symbols from the imported Python modules and
 * packages.
 *
 * @param declarationOptions optional restrictions on the declarations to report
 * @param languageProvider for [Path] only to check the file's language
 * @param fileSystemProviderSelect for [Path] only to query the environment
 * @param fileSystemProviderRead for [Path] only to read imported files
 * @param documentProvider for appropriate [Document] extraction
 * @param workspaceProvider to get workspace-scoped context from the search within the workspace
 * @param fileSearchAPI to search files with the list of imported modules and packages in the workspace and in the
 *    environment (site-packages)
 * @param importsProvider to extract the module imports from the file
 * @param declarationsProvider to extract the declarations from the imported files
 * @param searchCache the cache to store the search results of the imported modules and packages
 * @param searchEverywhereTimeout the timeout for the search of the imported modules and packages
 */
public class PythonImportedModulesAndPackagesDeclarationsStrategy<Path : Any, Document : Any>(
    declarationOptions: PythonDeclarationsProvider.DeclarationOptions,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchAPI: WorkspaceProvider.FileSearch<Path>,
    importsProvider: PythonImportsProvider<Path>,
    declarationsProvider: PythonDeclarationsProvider<Path>,
    searchCache: SuspendableCache<PythonImportsProvider.ImportedQualifiedName, List<Path>> = Caching.suspendable(500, 60000),
    searchEverywhereTimeout: Duration
) : LegacyContextCollectionStrategy<Path> {
    override val name: String = "ImportedModulesAndPackagesDeclarations"
    override val description: String = "Python declarations from the imported modules and packages"

    /**
     * Built once per strategy instance, so the same searchCache serves every emitContexts call
     * made on this strategy.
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
     * The extractor yields declarations from the imported files rather than whole files. Unlike
     * the full-file strategy, the scorer here gets includeHeader = true. The picker ranks by
     * FileLinesIOUKey, so the scorer and the picker metric have to change together.
     */
    private val pipeline = ContextCollectionPipeline(
        collector = PathContextCollector(
            pathCollector = pythonImportsPathCollector,
            extractor = PythonDeclarationsContextExtractor(
                declarationsProvider = declarationsProvider,
                options = declarationOptions,
            )
        ),
        scorers = listOf(FileLinesIOUContextScorer(documentProvider, includeHeader = true)),
        pickers = listOf(MetricFilteringSortingPicker(metric = FileLinesIOUKey))
    )

    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(
        path: Path,
        offset: Int
    ) {
        // Fixed 300 ms budget for the whole pipeline run, the same on every call. It is separate
        // from searchEverywhereTimeout, which only the path collector receives.
        val searchDeadline = 300.toDuration(DurationUnit.MILLISECONDS)

        // Int.MAX_VALUE puts no length cap on the result here, so every picked context is returned
        // and any trimming is left to whoever consumes the emitted flow.
        val contexts = pipeline.collectContext(
            path = path,
            offset = offset,
            maxContextLength = Int.MAX_VALUE,
            timeout = searchDeadline
        )

        // Nothing is emitted until the pipeline has finished. Contexts then go out in list order,
        // and an empty list emits nothing.
        contexts.asFlow().collect(this)
    }
}
