/*
 * Builds four Java completion strategies from the Kotlin strategy factories. It sets up one
 * workspace over the root with build output skipped, plain and regex text search, file search,
 * regex-based package and import providers, and syntax-node-based declarations. The package cache
 * is filled before any strategy is built. All four strategies receive the same providers, limit,
 * timeout, language set and "Java" label.
 */
package ai.grazie.code.features.java.cli.completion.context

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.java.completion.context.providers.PsiJavaDeclarationsProvider
import ai.grazie.code.features.kotlin.completion.KotlinPackageIndexBuilder
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinPackageProvider
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinPackageDeclarationsStrategy
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.jvm.JVMTextSearchProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMFileSearch
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.utils.cache.Caching
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

/** The build output directories, left out of the workspace of the Java strategies. */
val javaPathsToIgnore = Regex("build|target")

/**
 * The Java strategies over one root: declarations of the current package, of the imported ones, both, and the best
 * file by IoU before them. They share one package cache, filled from the package index at [prebuiltIndex] when given.
 */
fun javaContextCollectionStrategies(
    root: Path,
    prebuiltIndex: Path?,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
): List<LegacyContextCollectionStrategy<Path>> {
    // A single cache instance is created here and handed to all four strategies.
    val packageCache = Caching.suspendable<String, List<Path>>(100000)
    // Population runs before any strategy is created, so they all start with a filled cache.
    KotlinPackageIndexBuilder.populate(packageCache, root, prebuiltIndex)
    // The workspace covers only the given root and excludes paths matching javaPathsToIgnore.
    val workspaceProvider = JVMWorkspaceProvider(setOf(root), javaPathsToIgnore)
    // Plain search and the regex search below share the same reader, selector and workspace.
    val textSearch = JVMTextSearchProvider.Plain(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider)
    // The regex search is passed only to the three strategies that also use imports.
    val regexSearch = JVMTextSearchProvider.Regex(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider)
    // File search is scoped to the same workspace as the text searches.
    val fileSearch = JVMFileSearch(workspaceProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read)
    // The Kotlin regex package provider is reused here to read package statements of Java files.
    val packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider)
    // The Kotlin regex import provider is likewise reused for Java files.
    val importsProvider = RegexKotlinImportsProvider(JVMDocumentProvider)
    // Java declarations are read from the syntax nodes supplied by syntaxNodeProvider.
    val declarationsProvider = PsiJavaDeclarationsProvider(syntaxNodeProvider)
    // The same language set is passed to every strategy.
    val languages = LanguageSet.Completion.Jet.Java
    // The same limit is passed to every strategy, right after the package cache.
    val limit = 50
    // Every strategy gets this one-second soft timeout.
    val timeout = 1.seconds
    // These are the same objects used in full above, so the shorter names change nothing.
    val select = JVMFileSystemProvider.Select
    // The reader alias refers to the same JVMFileSystemProvider.Read object used above.
    val read = JVMFileSystemProvider.Read
    // The order of this list is the order the strategies are returned. The last factory takes
    // JVMDocumentProvider right after read, while the first three take it after fileSearch, so
    // keep argument order in mind when editing.
    return listOf(
        legacyKotlinPackageDeclarationsStrategy(
            JVMLanguageProvider, select, read, textSearch, workspaceProvider, fileSearch, JVMDocumentProvider, packageProvider,
            declarationsProvider, packageCache, limit, timeout, languages, "Java",
        ),
        legacyKotlinImportedDeclarationsStrategy(
            JVMLanguageProvider, select, read, textSearch, regexSearch, workspaceProvider, fileSearch, JVMDocumentProvider, packageProvider,
            importsProvider, declarationsProvider, packageCache, limit, timeout, languages, "Java",
        ),
        legacyKotlinPackageAndImportedDeclarationsStrategy(
            JVMLanguageProvider, select, read, textSearch, regexSearch, workspaceProvider, fileSearch, JVMDocumentProvider, packageProvider,
            importsProvider, declarationsProvider, packageCache, limit, timeout, languages, "Java",
        ),
        legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy(
            JVMLanguageProvider, select, read, JVMDocumentProvider, textSearch, regexSearch, workspaceProvider, fileSearch, packageProvider,
            importsProvider, declarationsProvider, packageCache, limit, timeout, languages, "Java",
        ),
    )
}
