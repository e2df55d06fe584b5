/*
 * Wires path-based JVM providers into the Kotlin code-completion context collection.
 * kotlinContextCollectionStrategies fills one package cache from the root and the optional index
 * path. It then hands that same cache, a limit of 50 and a one-second timeout to five strategy
 * builders, and returns their strategies in a fixed order. Each builder makes its own workspace
 * provider over the single root, skips paths matched by kotlinDirsToIgnore, and wraps that
 * provider in text and file search. It then forwards everything by named arguments to a same-named
 * overload that takes the providers. Two further factories build the one-line and multi-line
 * completion tasks over the same root.
 */
package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiMultiLineCompletionTask
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiOneLineCompletionTask
import ai.grazie.code.features.kotlin.completion.KotlinPackageIndexBuilder
import ai.grazie.code.features.kotlin.completion.context.providers.PsiKotlinDeclarationsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinPackageProvider
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinPackageDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinPackageDistanceStrategy
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.jvm.JVMTextSearchProvider
import ai.grazie.code.insight.jvm.JVMFileSearch
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache

import java.nio.file.Path

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The pattern is the bare word build, with no anchors or separators. Whether it must match a whole
 * path or only part of one depends on how JVMWorkspaceProvider applies pathsToIgnore.
 */
val kotlinDirsToIgnore = Regex("build")

/**
 * Returns exactly five strategies. Callers that pick a strategy by position depend on the order of
 * the list below.
 */
fun kotlinContextCollectionStrategies(
    root: Path,
    indexPath: Path?,
): List<LegacyContextCollectionStrategy<Path>> {
    // These two values go unchanged to every strategy, so changing them here changes all five at
    // once.
    val searchEverywhereLimit = 50
    val searchEverywhereTimeout: Duration = 1.seconds
    // A single cache instance is shared by all five strategies. Filling it once serves each of
    // them, and an entry written by one strategy is visible to the others.
    val packagesCache: SuspendableCache<String, List<Path>> = Caching.suspendable(100000)

    // Runs before any strategy is built. The list is created only after this call returns.
    // indexPath may be null, and it is passed through as given.
    KotlinPackageIndexBuilder.populate(packagesCache, root, indexPath)
    
    // Every builder gets the same root, limit, timeout and cache, and differs only in which
    // strategy overload it delegates to.
    return listOf(
        legacyKotlinPackageDistanceStrategy(root, searchEverywhereLimit, searchEverywhereTimeout, packagesCache),
        legacyKotlinPackageDeclarationsStrategy(root, searchEverywhereLimit, searchEverywhereTimeout, packagesCache),
        legacyKotlinImportedDeclarationsStrategy(root, searchEverywhereLimit, searchEverywhereTimeout, packagesCache),
        legacyKotlinPackageAndImportedDeclarationsStrategy(root, searchEverywhereLimit, searchEverywhereTimeout, packagesCache),
        legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy(root, searchEverywhereLimit, searchEverywhereTimeout, packagesCache),
    )
}

/**
 * Has the same name as the task class it returns. The call below has different named parameters
 * and no root, so it resolves to the class constructor rather than back to this function.
 */
fun KotlinAiOneLineCompletionTask(
    root: Path,
    encoder: TextEncoder
): KotlinAiOneLineCompletionTask<Path, Path> {
    // Unlike the strategy builders, this passes no pathsToIgnore, so kotlinDirsToIgnore is not
    // applied to this workspace.
    val workspaceProvider = JVMWorkspaceProvider(setOf(root))

    // JVMDocumentProvider and JVMFileSystemProvider.Select are shared objects, so only the
    // workspace provider and the encoder are specific to this call.
    return KotlinAiOneLineCompletionTask(
        documentProvider = JVMDocumentProvider,
        workspaceProvider = workspaceProvider,
        fs = JVMFileSystemProvider.Select,
        encoder = encoder,
    )
}

/**
 * Mirrors the one-line factory field for field. Only the returned task type differs, and the call
 * below resolves to the class constructor in the same way.
 */
fun KotlinAiMultiLineCompletionTask(
    root: Path,
    encoder: TextEncoder
): KotlinAiMultiLineCompletionTask<Path, Path> {
    val workspaceProvider = JVMWorkspaceProvider(setOf(root))

    return KotlinAiMultiLineCompletionTask(
        documentProvider = JVMDocumentProvider,
        workspaceProvider = workspaceProvider,
        fs = JVMFileSystemProvider.Select,
        encoder = encoder,
    )
}

/**
 * Wrapper overload that turns a root into JVM providers. The return call resolves to the
 * provider-taking overload through its named arguments, so it does not recurse.
 */
fun legacyKotlinPackageDistanceStrategy(
    root: Path,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    packageCache: SuspendableCache<String, List<Path>>,
): LegacyContextCollectionStrategy<Path> {
    // A fresh workspace provider is made on each call. It is then shared by the text search, the
    // file search and relevantFilesProvider, so all three see the same root and the same ignore
    // rule.
    val workspaceProvider: JVMWorkspaceProvider = JVMWorkspaceProvider(roots = setOf(root), pathsToIgnore = kotlinDirsToIgnore)
    // Both the text search and the file search read and select files through the same
    // JVMFileSystemProvider objects as the strategy itself.
    val textSearchProviderPlain: JVMTextSearchProvider.Plain<Path> = JVMTextSearchProvider.Plain(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider)
    val fileSearchProvider: JVMFileSearch = JVMFileSearch(workspaceProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read)

    // This strategy receives a package provider but no declarations or imports provider, and it
    // receives only plain text search.
    return legacyKotlinPackageDistanceStrategy(
        langProvider = JVMLanguageProvider,
        fileSelector = JVMFileSystemProvider.Select,
        fileReader = JVMFileSystemProvider.Read,
        documentProvider = JVMDocumentProvider,
        textSearchProvider = textSearchProviderPlain,
        relevantFilesProvider = workspaceProvider,
        fileSearch = fileSearchProvider,
        packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
        packageCache = packageCache,
        searchEverywhereLimit = searchEverywhereLimit,
        searchEverywhereTimeout = searchEverywhereTimeout,
    )
}

/**
 * Builds the same providers as the distance builder. The only addition is a PSI-based declarations
 * provider.
 */
fun legacyKotlinPackageDeclarationsStrategy(
    root: Path,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    packageCache: SuspendableCache<String, List<Path>>,
): LegacyContextCollectionStrategy<Path> {
    val workspaceProvider: JVMWorkspaceProvider = JVMWorkspaceProvider(roots = setOf(root), pathsToIgnore = kotlinDirsToIgnore)
    val textSearchProviderPlain: JVMTextSearchProvider.Plain<Path> = JVMTextSearchProvider.Plain(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider)
    val fileSearchProvider: JVMFileSearch = JVMFileSearch(workspaceProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read)

    // The argument order differs from the distance builder. The names decide the binding, so
    // reordering these lines changes nothing.
    return legacyKotlinPackageDeclarationsStrategy(
        langProvider = JVMLanguageProvider,
        fileSelector = JVMFileSystemProvider.Select,
        fileReader = JVMFileSystemProvider.Read,
        textSearchProvider = textSearchProviderPlain,
        relevantFilesProvider = workspaceProvider,
        fileSearch = fileSearchProvider,
        documentProvider = JVMDocumentProvider,
        packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
        declarationsProvider = PsiKotlinDeclarationsProvider(JVMDocumentProvider),
        packageCache = packageCache,
        searchEverywhereLimit = searchEverywhereLimit,
        searchEverywhereTimeout = searchEverywhereTimeout,
    )
}

/**
 * This is the first builder that also creates regex text search and an imports provider. These sit
 * next to the plain search and the declarations provider.
 */
fun legacyKotlinImportedDeclarationsStrategy(
    root: Path,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    packageCache: SuspendableCache<String, List<Path>>,
): LegacyContextCollectionStrategy<Path> {
    val workspaceProvider: JVMWorkspaceProvider = JVMWorkspaceProvider(roots = setOf(root), pathsToIgnore = kotlinDirsToIgnore)
    val textSearchProviderPlain: JVMTextSearchProvider.Plain<Path> = JVMTextSearchProvider.Plain(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider)
    // The regex and plain search providers are built from identical arguments and differ only in
    // search mode. Both are passed, under different parameter names.
    val textSearchProviderRegex: JVMTextSearchProvider.Regex<Path> = JVMTextSearchProvider.Regex(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider)
    val fileSearchProvider: JVMFileSearch = JVMFileSearch(workspaceProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read)

    // The package and imports providers both parse through JVMDocumentProvider. They are
    // constructed anew for each call, not shared between strategies.
    return legacyKotlinImportedDeclarationsStrategy(
        langProvider = JVMLanguageProvider,
        fileSelector = JVMFileSystemProvider.Select,
        fileReader = JVMFileSystemProvider.Read,
        textSearchProvider = textSearchProviderPlain,
        regexSearchProvider = textSearchProviderRegex,
        relevantFilesProvider = workspaceProvider,
        fileSearch = fileSearchProvider,
        documentProvider = JVMDocumentProvider,
        packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
        importsProvider = RegexKotlinImportsProvider(JVMDocumentProvider),
        declarationsProvider = PsiKotlinDeclarationsProvider(JVMDocumentProvider),
        packageCache = packageCache,
        searchEverywhereLimit = searchEverywhereLimit,
        searchEverywhereTimeout = searchEverywhereTimeout,
    )
}

/**
 * The providers built here are identical to those of the imported-declarations builder. Only the
 * target overload differs, so edits to one builder usually need the same edit in the other.
 */
fun legacyKotlinPackageAndImportedDeclarationsStrategy(
    root: Path,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    packageCache: SuspendableCache<String, List<Path>>,
): LegacyContextCollectionStrategy<Path> {
    val workspaceProvider: JVMWorkspaceProvider = JVMWorkspaceProvider(roots = setOf(root), pathsToIgnore = kotlinDirsToIgnore)
    val textSearchProviderPlain: JVMTextSearchProvider.Plain<Path> = JVMTextSearchProvider.Plain(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider)
    val textSearchProviderRegex: JVMTextSearchProvider.Regex<Path> = JVMTextSearchProvider.Regex(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider)
    val fileSearchProvider: JVMFileSearch = JVMFileSearch(workspaceProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read)

    // Passes the same set of named arguments as the imported-declarations call, in the same order.
    return legacyKotlinPackageAndImportedDeclarationsStrategy(
        langProvider = JVMLanguageProvider,
        fileSelector = JVMFileSystemProvider.Select,
        fileReader = JVMFileSystemProvider.Read,
        textSearchProvider = textSearchProviderPlain,
        regexSearchProvider = textSearchProviderRegex,
        relevantFilesProvider = workspaceProvider,
        fileSearch = fileSearchProvider,
        documentProvider = JVMDocumentProvider,
        packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
        importsProvider = RegexKotlinImportsProvider(JVMDocumentProvider),
        declarationsProvider = PsiKotlinDeclarationsProvider(JVMDocumentProvider),
        packageCache = packageCache,
        searchEverywhereLimit = searchEverywhereLimit,
        searchEverywhereTimeout = searchEverywhereTimeout,
    )
}

/**
 * The last of the five strategies. Its provider set matches the two builders above, and it passes
 * documentProvider earlier in the argument list, which has no effect on the binding.
 */
fun legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy(
    root: Path,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    packageCache: SuspendableCache<String, List<Path>>,
): LegacyContextCollectionStrategy<Path> {
    val workspaceProvider: JVMWorkspaceProvider = JVMWorkspaceProvider(roots = setOf(root), pathsToIgnore = kotlinDirsToIgnore)
    val textSearchProviderPlain: JVMTextSearchProvider.Plain<Path> = JVMTextSearchProvider.Plain(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider)
    val textSearchProviderRegex: JVMTextSearchProvider.Regex<Path> = JVMTextSearchProvider.Regex(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider)
    val fileSearchProvider: JVMFileSearch = JVMFileSearch(workspaceProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read)

    // All three document-based providers wrap the same JVMDocumentProvider object as
    // documentProvider. Together with the shared packageCache, this is the only state the strategy
    // shares with the other four.
    return legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy(
        langProvider = JVMLanguageProvider,
        fileSelector = JVMFileSystemProvider.Select,
        fileReader = JVMFileSystemProvider.Read,
        documentProvider = JVMDocumentProvider,
        textSearchProvider = textSearchProviderPlain,
        regexSearchProvider = textSearchProviderRegex,
        relevantFilesProvider = workspaceProvider,
        fileSearch = fileSearchProvider,
        packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
        importsProvider = RegexKotlinImportsProvider(JVMDocumentProvider),
        declarationsProvider = PsiKotlinDeclarationsProvider(JVMDocumentProvider),
        packageCache = packageCache,
        searchEverywhereLimit = searchEverywhereLimit,
        searchEverywhereTimeout = searchEverywhereTimeout,
    )
}
