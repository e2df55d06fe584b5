/*
 * Builds the legacy completion-context strategies for Kotlin, or another language passed through
 * `languages`. Every public factory goes through the private `strategy` helper, which wraps a
 * lazily built `ContextCollectionStrategy` with a fixed 300 ms soft timeout. The strategies differ
 * only in how paths are chosen (current package, imports, path distance) and in what each path
 * becomes (the whole file or its declarations). Inside each strategy's lambda, every collector
 * gets a new `PackageDirectories`, but the `packageCache` object handed to a factory is the same
 * one held by every directory lookup built from it. The `languageName` parameter only changes the
 * description text.
 */
package ai.grazie.code.features.kotlin.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.AggregatedContextCollector
import ai.grazie.code.features.common.completion.context.collector.ContextCollector
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.picker.ByContextTypePicker
import ai.grazie.code.features.common.completion.context.picker.ContextPicker
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.scorer.ContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.kotlin.completion.context.extractor.KotlinDeclarationsContextExtractor
import ai.grazie.code.features.kotlin.completion.context.path.KotlinCurrentPackagePathCollector
import ai.grazie.code.features.kotlin.completion.context.path.KotlinImportedPathCollector
import ai.grazie.code.features.kotlin.completion.context.path.PackageDirectories
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinDeclarationsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/*
 * The Kotlin legacy strategies, which take context from the current package and from the imported ones. Packages are
 * found through the package cache, then by the paths of the workspace directories, then by package directives. The
 * file reader and regex search are not needed for that. Given other [languages] and their [languageName], they serve
 * another JVM language, such as Java, whose packages and imports read the same way.
 */

private val kotlinLanguages = LanguageSet.Completion.Jet.Kotlin

/**
 * The collector arrives as a factory, and the strategy itself is built inside a lambda, so
 * `LegacyContextCollectionStrategyDelegate` decides when to build it, and every build calls
 * `collector()` again. By default, no scorer runs and the only picker is `allContextPicker()`. The
 * soft timeout is 300 ms for every strategy made here, and the factories give callers no way to
 * change it.
 */
private fun <Path> strategy(
    name: String,
    description: String,
    relevantFilesProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    collector: () -> ContextCollector<Path>,
    scorers: List<ContextScorer<Path>> = emptyList(),
    pickers: List<ContextPicker<Path>> = listOf(allContextPicker()),
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    name, description,
    { ContextCollectionStrategy(collector(), scorers, pickers, relevantFilesProvider, documentProvider, ContextCollectionStrategy.Configuration()) },
    softTimeout = 300.milliseconds,
)

/**
 * Produces whole files from the current package. Only this factory passes `walkDirsHierarchy =
 * true`; the declaration strategies leave that argument at the collector's default.
 */
fun <Path> legacyKotlinPackageDistanceStrategy(
    langProvider: LanguageProvider<Path>,
    fileSelector: FileSystemProvider.Select<Path>,
    fileReader: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, *>,
    textSearchProvider: TextSearchProvider.Plain<Path>,
    relevantFilesProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    languages: LanguageSet = kotlinLanguages,
    languageName: String = "Kotlin",
): LegacyContextCollectionStrategy<Path> =
    strategy("PackageDistance", "$languageName files from the current and nearby packages", relevantFilesProvider, documentProvider, {
        // The directory lookup is built inside the lambda, so each collector built for this
        // strategy gets its own instance. The search limit and timeout bound how far that lookup
        // looks beyond the cache.
        val directories = PackageDirectories(fileSelector, textSearchProvider, fileSearch, packageProvider, packageCache, searchEverywhereLimit, searchEverywhereTimeout)
        // `FullFileExtractor` turns each collected path into the complete text of that file, read
        // through `documentProvider`.
        PathContextCollector(
            KotlinCurrentPackagePathCollector(languages, langProvider, fileSelector, relevantFilesProvider, packageProvider, directories, walkDirsHierarchy = true),
            FullFileExtractor(documentProvider),
        )
    })

/**
 * Finds the same current-package paths as PackageDistance, minus `walkDirsHierarchy`, but reduces
 * each file to what `declarationsProvider` returns.
 */
fun <Path> legacyKotlinPackageDeclarationsStrategy(
    langProvider: LanguageProvider<Path>,
    fileSelector: FileSystemProvider.Select<Path>,
    fileReader: FileSystemProvider.Read<Path>,
    textSearchProvider: TextSearchProvider.Plain<Path>,
    relevantFilesProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    documentProvider: DocumentProvider<Path, *>,
    packageProvider: KotlinPackageProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    languages: LanguageSet = kotlinLanguages,
    languageName: String = "Kotlin",
): LegacyContextCollectionStrategy<Path> =
    strategy("PackagePublicDeclarations", "$languageName declarations from the current package", relevantFilesProvider, documentProvider, {
        // A new lookup for each build, as in the other factories; only `packageCache` is shared
        // with them.
        val directories = PackageDirectories(fileSelector, textSearchProvider, fileSearch, packageProvider, packageCache, searchEverywhereLimit, searchEverywhereTimeout)
        // The pairing here decides the output: current-package paths, each passed to
        // `KotlinDeclarationsContextExtractor`, so the context holds declarations rather than file
        // text.
        PathContextCollector(
            KotlinCurrentPackagePathCollector(languages, langProvider, fileSelector, relevantFilesProvider, packageProvider, directories),
            KotlinDeclarationsContextExtractor(declarationsProvider),
        )
    })

/**
 * Finds files from the current file's imports rather than its package.
 * `KotlinImportedPathCollector` takes no `relevantFilesProvider`, unlike the current-package
 * collector, so workspace relevance does not shape this path list.
 */
fun <Path> legacyKotlinImportedDeclarationsStrategy(
    langProvider: LanguageProvider<Path>,
    fileSelector: FileSystemProvider.Select<Path>,
    fileReader: FileSystemProvider.Read<Path>,
    textSearchProvider: TextSearchProvider.Plain<Path>,
    regexSearchProvider: TextSearchProvider.Regex<Path>,
    relevantFilesProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    documentProvider: DocumentProvider<Path, *>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    languages: LanguageSet = kotlinLanguages,
    languageName: String = "Kotlin",
): LegacyContextCollectionStrategy<Path> =
    strategy("ImportedDeclarations", "$languageName declarations from files containing imported items", relevantFilesProvider, documentProvider, {
        // The imported-path collector resolves imports to files through this lookup, so the same
        // `packageCache` serves both package and import lookups.
        val directories = PackageDirectories(fileSelector, textSearchProvider, fileSearch, packageProvider, packageCache, searchEverywhereLimit, searchEverywhereTimeout)
        // Each imported file becomes its declarations, not its full text.
        PathContextCollector(
            KotlinImportedPathCollector(languages, langProvider, fileSelector, packageProvider, importsProvider, directories),
            KotlinDeclarationsContextExtractor(declarationsProvider),
        )
    })

/**
 * Combines PackagePublicDeclarations and ImportedDeclarations under a single strategy name, using
 * one declarations extractor.
 */
fun <Path> legacyKotlinPackageAndImportedDeclarationsStrategy(
    langProvider: LanguageProvider<Path>,
    fileSelector: FileSystemProvider.Select<Path>,
    fileReader: FileSystemProvider.Read<Path>,
    textSearchProvider: TextSearchProvider.Plain<Path>,
    regexSearchProvider: TextSearchProvider.Regex<Path>,
    relevantFilesProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    documentProvider: DocumentProvider<Path, *>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    languages: LanguageSet = kotlinLanguages,
    languageName: String = "Kotlin",
): LegacyContextCollectionStrategy<Path> =
    strategy("PackagePublicAndImportedDeclarations", "PackagePublicDeclarations, then ImportedDeclarations", relevantFilesProvider, documentProvider, {
        // A single lookup, shared by both path collectors below, so they see the same directory
        // state within one build.
        val directories = PackageDirectories(fileSelector, textSearchProvider, fileSearch, packageProvider, packageCache, searchEverywhereLimit, searchEverywhereTimeout)
        // `AggregatedPathCollector` takes the current-package collector first and the imported one
        // second; that list order is the order the description names.
        PathContextCollector(
            AggregatedPathCollector(
                listOf(
                    KotlinCurrentPackagePathCollector(languages, langProvider, fileSelector, relevantFilesProvider, packageProvider, directories),
                    KotlinImportedPathCollector(languages, langProvider, fileSelector, packageProvider, importsProvider, directories),
                )
            ),
            KotlinDeclarationsContextExtractor(declarationsProvider),
        )
    })

/** The nearby, package and imported files by IoU: the best whole file when its IoU reaches 0.1, then all declarations. */
fun <Path> legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy(
    langProvider: LanguageProvider<Path>,
    fileSelector: FileSystemProvider.Select<Path>,
    fileReader: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, *>,
    textSearchProvider: TextSearchProvider.Plain<Path>,
    regexSearchProvider: TextSearchProvider.Regex<Path>,
    relevantFilesProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    languages: LanguageSet = kotlinLanguages,
    languageName: String = "Kotlin",
): LegacyContextCollectionStrategy<Path> = strategy(
    "IouFileAndPackagePublicAndImportedDeclarations",
    "One best $languageName file by IoU metric if its IoU is greater or equal than a configurable threshold, " +
        "then as by PackagePublicAndImportedDeclarations",
    relevantFilesProvider, documentProvider,
    {
        // One lookup for all three path sources of this strategy.
        val directories = PackageDirectories(fileSelector, textSearchProvider, fileSearch, packageProvider, packageCache, searchEverywhereLimit, searchEverywhereTimeout)
        // This instance is used twice below, once for declarations and once for whole files, so
        // both read package paths from the same object.
        val packagePaths = KotlinCurrentPackagePathCollector(languages, langProvider, fileSelector, relevantFilesProvider, packageProvider, directories)
        // Also shared by both `PathContextCollector`s, like `packagePaths`.
        val importedPaths = KotlinImportedPathCollector(languages, langProvider, fileSelector, packageProvider, importsProvider, directories)
        // Yields two kinds of context: declarations of package and imported files, and whole files
        // from path distance plus the same package and imported paths. `FileLinesIOUContextScorer`
        // scores the candidates. `MetricFilteringSortingPicker` drops any IoU under 0.1 and keeps
        // at most one after sorting; with scores 0.35, 0.12 and 0.05 it keeps only the 0.35 file.
        // `ByContextTypePicker` then selects the declarations context type.
        AggregatedContextCollector(
            listOf(
                PathContextCollector(AggregatedPathCollector(listOf(packagePaths, importedPaths)), KotlinDeclarationsContextExtractor(declarationsProvider)),
                PathContextCollector(
                    AggregatedPathCollector(
                        listOf(PathDistancePathCollector(languages, langProvider, fileSelector, fileReader, relevantFilesProvider), packagePaths, importedPaths)
                    ),
                    FullFileExtractor(documentProvider),
                ),
            )
        )
    },
    scorers = listOf(FileLinesIOUContextScorer(documentProvider)),
    pickers = listOf(
        MetricFilteringSortingPicker(FileLinesIOUKey, threshold = 0.1, postSortLimit = 1),
        ByContextTypePicker(KotlinDeclarationsContextExtractor.contextType),
    ),
)
