/*
 * Defines two legacy Python completion-context strategies, each a `ContextCollectionStrategy`
 * wrapped in `LegacyContextCollectionStrategyDelegate` with a caller-given `preScoreLimit` and
 * `softTimeout`. Both get their paths from `PythonImportsPathCollector`, which reads the file's
 * imports and resolves them through the shared `searchCache`. The first strategy turns each module
 * into its whole file, scores it by line IoU and sorts. The second turns each module into its
 * declarations, with no scoring, and keeps every context. Because both are built from the same
 * collector type, they reuse each other's cached resolutions when given the same cache.
 */
package ai.grazie.code.features.python.completion.context.strategy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextType
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.ContextExtractor
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.python.completion.context.path.PythonImportsPathCollector
import ai.grazie.code.features.python.completion.context.providers.PythonDeclarationsProvider
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSearchProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** [searchEverywhereTimeout]: how long the modules of one import are looked for; [concurrency] is not used by the search. */
data class PythonImportedModulesAndPackagesStrategyConfiguration(val searchEverywhereTimeout: Duration, val concurrency: Int)

/**
 * `declarationOptions` is passed unchanged to every `collectDeclarations` call.
 * `searchEverywhereTimeout` limits the resolution of each import separately.
 */
data class PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration(
    val declarationOptions: PythonDeclarationsProvider.DeclarationOptions,
    val searchEverywhereTimeout: Duration,
)

/** The whole Python files of the modules that the file imports, those sharing most lines with it first. */
fun <Path, Document> legacyPythonImportedModulesAndPackagesStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProvider: FileSystemProvider.Select<Path>,
    encodingProvider: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    searchProvider: FileSearchProvider<Path>,
    importsProvider: PythonImportsProvider<Path>,
    searchCache: SuspendableCache<ImportedQualifiedName, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
    configuration: PythonImportedModulesAndPackagesStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    "ImportedModulesAndPackages", "Python files from the imported modules and packages",
    {
        /**
         * The cache key includes the importing file's directory, so the resolutions in a cache
         * shared across strategies stay valid for each importing directory.
         */
        val paths = PythonImportsPathCollector(languageProvider, fileSystemProvider, workspaceProvider, searchProvider, importsProvider, searchCache, configuration.searchEverywhereTimeout)
        /**
         * Whole files, scored by lines shared with the current file. The picker is given only its
         * metric key; every other setting keeps its default.
         */
        ContextCollectionStrategy(
            PathContextCollector(paths, FullFileExtractor(documentProvider)),
            listOf(FileLinesIOUContextScorer(documentProvider)),
            listOf(MetricFilteringSortingPicker(FileLinesIOUKey)),
            workspaceProvider, documentProvider, ContextCollectionStrategy.Configuration(),
        )
    },
    preScoreLimit, softTimeout,
)

/** The declarations of the Python modules that the file imports. */
fun <Path, Document> legacyPythonImportedModulesAndPackagesDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProvider: FileSystemProvider.Select<Path>,
    encodingProvider: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    searchProvider: FileSearchProvider<Path>,
    importsProvider: PythonImportsProvider<Path>,
    declarationsProvider: PythonDeclarationsProvider<Path>,
    searchCache: SuspendableCache<ImportedQualifiedName, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
    configuration: PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    "ImportedModulesAndPackagesDeclarations", "Declarations from the imported Python modules and packages",
    {
        // Configured like the full-file strategy, so both reuse the resolutions they each put into
        // `searchCache`.
        val paths = PythonImportsPathCollector(languageProvider, fileSystemProvider, workspaceProvider, searchProvider, importsProvider, searchCache, configuration.searchEverywhereTimeout)
        // An inline extractor that emits at most one context per path, holding that module's
        // declarations.
        val declarations = object : ContextExtractor<Path> {
            override fun extract(contextPath: ContextPath<Path>, path: Path, offset: Int): Flow<CollectedContext<Path>> = flow {
                // Reads declarations from the imported module (`contextPath.path`), not from the
                // file being completed.
                val text = declarationsProvider.collectDeclarations(contextPath.path, configuration.declarationOptions)
                // Whitespace-only or empty output emits nothing, so modules with nothing to show
                // leave no empty context. The origin comes from the path collector, which gives
                // "Imported".
                if (text.isNotBlank()) emit(CollectedContext(contextPath.path, text, contextPath.origin, ContextType.Declarations))
            }
        }
        // No scorers run, and `allContextPicker()` is the only picker.
        ContextCollectionStrategy(PathContextCollector(paths, declarations), emptyList(), listOf(allContextPicker()), workspaceProvider, documentProvider, ContextCollectionStrategy.Configuration())
    },
    preScoreLimit, softTimeout,
)
