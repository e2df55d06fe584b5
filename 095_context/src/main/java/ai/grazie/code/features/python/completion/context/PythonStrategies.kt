/*
 * Builds Python completion context strategies and completion tasks for a workspace rooted at one
 * directory, with JVM file, document, language and search providers plugged into generic Python
 * implementations. pythonContextCollectionStrategies creates one timeout pair and one search cache
 * and hands them to both local strategy wrappers. Each wrapper builds its own single-root
 * workspace provider and runs the generic strategy builder of the same name inside runBlocking, so
 * the calling thread waits until the strategy is built.
 */
package ai.grazie.code.features.python.completion.context

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.completion.tasks.python.PythonAiMultiLineCompletionTask
import ai.grazie.code.features.completion.tasks.python.PythonAiOneLineCompletionTask
import ai.grazie.code.features.python.completion.context.providers.PythonDeclarationsProvider
import ai.grazie.code.features.python.completion.context.strategy.PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration
import ai.grazie.code.features.python.completion.context.strategy.PythonImportedModulesAndPackagesStrategyConfiguration
import ai.grazie.code.features.python.completion.context.strategy.legacyPythonImportedModulesAndPackagesDeclarationsStrategy
import ai.grazie.code.features.python.completion.context.strategy.legacyPythonImportedModulesAndPackagesStrategy
import ai.grazie.code.features.python.completion.providers.PsiPythonDeclarationsProvider
import ai.grazie.code.features.python.completion.providers.PsiPythonImportsProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.jvm.JVMFileSearchProvider
import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache

import java.nio.file.Path

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.runBlocking

/**
 * Returns exactly two strategies in a fixed order: the imported modules and packages strategy
 * first, then the one that also collects their declarations.
 */
fun pythonContextCollectionStrategies(
    root: Path,
    syntaxNodeProvider: SyntaxNodeProvider<Path>
): List<LegacyContextCollectionStrategy<Path>> = buildList {
    // Goes to each strategy configuration as searchEverywhereTimeout; the shorter softTimeout
    // below is passed as its own argument.
    val timeout: Duration = 1.seconds
    // One cache instance is shared by both strategies, so paths stored under an imported qualified
    // name by one strategy can be read by the other.
    val cache = Caching.suspendable<ImportedQualifiedName, List<Path>>(10_000)
    val softTimeout = 300.milliseconds

    // preScoreLimit and concurrency are left out here, so this strategy gets Int.MAX_VALUE and -1.
    this += legacyPythonImportedModulesAndPackagesStrategy(
        root = root,
        syntaxNodeProvider = syntaxNodeProvider,
        searchEverywhereTimeout = timeout,
        searchCache = cache,
        softTimeout = softTimeout
    )

    // declarationOptions uses the defaults of DeclarationOptions, and preScoreLimit falls back to
    // Int.MAX_VALUE.
    this += legacyPythonImportedModulesAndPackagesDeclarationsStrategy(
        root = root,
        syntaxNodeProvider = syntaxNodeProvider,
        searchEverywhereTimeout = timeout,
        declarationOptions = PythonDeclarationsProvider.DeclarationOptions(),
        searchCache = cache,
        softTimeout = softTimeout
    )
}

/**
 * The explicit <Path, Path> type arguments make the inner call resolve to the task constructor
 * rather than to this non-generic function, which would otherwise call itself.
 */
fun PythonAiOneLineCompletionTask(root: Path, encoder: TextEncoder) =
    PythonAiOneLineCompletionTask<Path, Path>(
        documentProvider = JVMDocumentProvider,
        workspaceProvider = JVMWorkspaceProvider(setOf(root)),
        fs = JVMFileSystemProvider.Select,
        encoder = encoder
    )

/**
 * Built the same way as the one-line task, with explicit type arguments to reach the constructor
 * and a workspace that has only root in it.
 */
fun PythonAiMultiLineCompletionTask(root: Path, encoder: TextEncoder) =
    PythonAiMultiLineCompletionTask<Path, Path>(
        documentProvider = JVMDocumentProvider,
        workspaceProvider = JVMWorkspaceProvider(setOf(root)),
        fs = JVMFileSystemProvider.Select,
        encoder = encoder
    )

/**
 * The local overload takes only root and syntaxNodeProvider. The imported generic overload is
 * picked by its explicit type arguments and its provider parameter names.
 */
fun legacyPythonImportedModulesAndPackagesStrategy(
    root: Path,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
    searchEverywhereTimeout: Duration,
    searchCache: SuspendableCache<ImportedQualifiedName, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
    concurrency: Int = -1
) = runBlocking {
    // This instance serves both as the strategy's workspace and as the scope of its file search
    // provider, so searches stay inside the same single root.
    val workspaceProvider = JVMWorkspaceProvider(setOf(root))
    // concurrency is passed only through the configuration object, not as a direct argument.
    legacyPythonImportedModulesAndPackagesStrategy<Path, Path>(
        languageProvider = JVMLanguageProvider,
        fileSystemProvider = JVMFileSystemProvider.Select,
        encodingProvider = JVMFileSystemProvider.Read,
        documentProvider = JVMDocumentProvider,
        workspaceProvider = workspaceProvider,
        searchProvider = JVMFileSearchProvider(JVMFileSystemProvider.Select, workspaceProvider),
        importsProvider = PsiPythonImportsProvider(JVMDocumentProvider, syntaxNodeProvider),
        searchCache = searchCache,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configuration = PythonImportedModulesAndPackagesStrategyConfiguration(
            searchEverywhereTimeout = searchEverywhereTimeout,
            concurrency = concurrency,
        )
    )
}

/**
 * Differs from the modules wrapper in three ways: it adds a declarations provider, takes
 * declaration options, and has no concurrency parameter.
 */
fun legacyPythonImportedModulesAndPackagesDeclarationsStrategy(
    root: Path,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
    searchEverywhereTimeout: Duration,
    declarationOptions: PythonDeclarationsProvider.DeclarationOptions,
    searchCache: SuspendableCache<ImportedQualifiedName, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration
) = runBlocking {
    // Each call creates a new workspace provider, so the two strategies from
    // pythonContextCollectionStrategies never share one.
    val workspaceProvider = JVMWorkspaceProvider(setOf(root))
    // This call has no type arguments. It still resolves to the imported generic builder, because
    // parameters such as languageProvider and declarationsProvider exist only there.
    legacyPythonImportedModulesAndPackagesDeclarationsStrategy(
        languageProvider = JVMLanguageProvider,
        fileSystemProvider = JVMFileSystemProvider.Select,
        encodingProvider = JVMFileSystemProvider.Read,
        documentProvider = JVMDocumentProvider,
        workspaceProvider = workspaceProvider,
        searchProvider = JVMFileSearchProvider(JVMFileSystemProvider.Select, workspaceProvider),
        importsProvider = PsiPythonImportsProvider(JVMDocumentProvider, syntaxNodeProvider),
        declarationsProvider = PsiPythonDeclarationsProvider(JVMDocumentProvider, syntaxNodeProvider),
        searchCache = searchCache,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configuration = PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration(
            declarationOptions = declarationOptions,
            searchEverywhereTimeout = searchEverywhereTimeout
        )
    )
}
