/*
 * Builds a repository map for one project: it lists the project's files, finds the references in
 * each Java, Kotlin or Python file, and resolves them to symbols. Everything shares one workspace
 * provider and one cached syntax-node provider. The workspace provider carries a single combined
 * ignore regex. Passing the same syntax-node provider to the reference finders, symbol collectors
 * and local resolvers lets them all see the same file set and parse trees. The symbol index is
 * fully built inside buildResolveProvider before RepoMap is created, and the map is returned only
 * after waitForRequestedFilesToBeProcessed.
 */
package ai.grazie.code.features.repomap.imports

import ai.grazie.code.features.common.completion.context.path.traverseAllProjectFilesFrom
import ai.grazie.code.features.java.JavaReferenceProvider
import ai.grazie.code.features.java.completion.context.javaPathsToIgnore
import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.KotlinReferenceProvider
import ai.grazie.code.features.kotlin.completion.context.kotlinPathsToIgnore
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.PythonReferenceProvider
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.features.resolve.SymbolIndex
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.model.ComposedReferenceProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import java.nio.file.Path

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList

/**
 * Suspends until every listed file has been handed to the map and waited on; dispatcher and
 * concurrency are passed straight to RepoMap.
 */
suspend fun buildRepoMapOnAllReferences(
    projectPath: Path,
    cs: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    concurrency: Int = RepoMap.DEFAULT_CONCURRENCY
): RepoMap<Path, SyntaxNode> {
    // Only the map's values are used, joined into one alternation. If the Java pattern is A and
    // the Kotlin pattern is B, the result is "A|B|B", because Kotlin and KotlinScript share a
    // list.
    val pathsToIgnore = mapOf(
        Language.Java to javaPathsToIgnore,
        Language.Kotlin to kotlinPathsToIgnore,
        Language.KotlinScript to kotlinPathsToIgnore
    )

    val workspaceProvider = JVMWorkspaceProvider(
        setOf(projectPath),
        Regex(pathsToIgnore.values.joinToString("|", transform = { it.pattern }))
    )
    // Parsers are chosen by language; wrapping them in the cache lets later parse requests for the
    // same file be served from the cache.
    val syntaxNodeProvider = CachedSyntaxNodeProvider(
        JVMLanguageProvider,
        JVMDocumentProvider,
        mapOf(
            Language.Java to javaSyntaxNodeProvider,
            Language.Kotlin to kotlinSyntaxNodeProvider,
            Language.Python to pythonSyntaxNodeProvider
        )
    )

    // The whole flow is collected first, so the file list is fixed before any file is processed.
    val files = traverseAllProjectFilesFrom(listOf(projectPath), JVMFileSystemProvider.ReadOnly, workspaceProvider)
        .toList()

    val referenceProvider = ComposedReferenceProvider(
        listOf(
            JavaReferenceProvider(
                JVMLanguageProvider,
                JVMDocumentProvider,
                syntaxNodeProvider
            ),
            KotlinReferenceProvider(
                JVMLanguageProvider,
                JVMDocumentProvider,
                syntaxNodeProvider
            ),
            PythonReferenceProvider(
                JVMLanguageProvider,
                JVMDocumentProvider,
                syntaxNodeProvider
            )
        )
    )
    // The resolver is keyed by Long offsets and is built before RepoMap, so the symbol index is
    // complete when references start resolving.
    val resolveProviderByOffset = buildResolveProvider(projectPath, syntaxNodeProvider, workspaceProvider)
    // Adapts the offset-keyed resolver into the resolveProvider handed to RepoMap.
    val resolveProvider = resolveProviderByOffset.offsetResolveProvider()

    val repoMap = RepoMap(referenceProvider, resolveProvider, workspaceProvider, JVMFileSystemProvider.Select, cs, dispatcher, concurrency)
    // Each file is requested in list order; the wait that follows returns the map only after the
    // requested files are processed.
    files.forEach { repoMap.processFile(it) }
    repoMap.waitForRequestedFilesToBeProcessed()
    return repoMap
}

private suspend fun buildResolveProvider(
    projectPath: Path,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
    workspaceProvider: JVMWorkspaceProvider
): ResolveProvider<Path, Long> {
    // There is one collector per language, each reading trees from the shared syntax-node
    // provider.
    val symbolCollectors = listOf(
        JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
    )
    val symbolIndex = SymbolIndex(
        projectPath,
        symbolCollectors,
        JVMFileSystemProvider.Select,
        JVMFileSystemProvider.Read,
        JVMLanguageProvider,
        workspaceProvider
    )
    // The index is built here, before DummyResolveProvider receives it.
    symbolIndex.build()

    // Combines the project-wide symbol index with the three per-language local resolvers.
    return DummyResolveProvider(
        symbolIndex,
        listOf(
            JavaLocalResolveProvider(
                JVMLanguageProvider,
                JVMDocumentProvider,
                syntaxNodeProvider
            ),
            KotlinLocalResolveProvider(
                JVMLanguageProvider,
                JVMDocumentProvider,
                syntaxNodeProvider
            ),
            PythonLocalResolveProvider(
                JVMLanguageProvider,
                JVMDocumentProvider,
                syntaxNodeProvider
            )
        ),
        JVMLanguageProvider,
        JVMDocumentProvider
    )
}
