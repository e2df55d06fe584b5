/*
 * Builds a repository-map context strategy over one directory on the local JVM file system, for
 * Kotlin, Java, Python, JavaScript and TypeScript files. A single syntax-node provider is created
 * first and shared by every per-language reference provider, symbol collector and local resolve
 * provider. The function then hands these pieces, together with a workspace limited to the given
 * root, to the imported `legacyDirectoryRepomapStrategy` overload. Resolution goes through a
 * wrapper that builds the symbol index over the root only when the strategy first needs it.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.javascript.resolve.JavascriptLocalResolveProvider
import ai.grazie.code.features.javascript.resolve.JavascriptSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.repomap.completion.context.strategy.legacyDirectoryRepomapStrategy
import ai.grazie.code.features.repomap.references.JavaReferenceProviderForRepoMap
import ai.grazie.code.features.repomap.references.JavascriptReferenceProviderForRepoMap
import ai.grazie.code.features.repomap.references.KotlinReferenceProviderForRepoMap
import ai.grazie.code.features.repomap.references.PythonReferenceProviderForRepoMap
import ai.grazie.code.features.repomap.references.TypescriptReferenceProviderForRepoMap
import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.features.resolve.SymbolIndex
import ai.grazie.code.features.typescript.resolve.TypescriptLocalResolveProvider
import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.model.ComposedReferenceProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import java.nio.file.Path
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

/**
 * Callers must give a root and a soft timeout. A `preScoreLimit` of `Int.MAX_VALUE` and empty
 * `configurations` are the defaults, and both are passed to the overload unchanged.
 */
fun legacyDirectoryRepomapStrategy(
    root: Path,
    pathsToIgnore: Regex?,
    configurations: Map<String, Any?> = emptyMap(),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
): LegacyContextCollectionStrategy<Path> {
    // Parsers are registered as factory lambdas, not instances. JavaScript uses the JSX parser and
    // TypeScript uses `TxPsiParser`. A language missing from this map has no parser in any
    // provider below, because they all share this one instance.
    val stateProvider = CachedSyntaxNodeProvider<Path>(
        JVMLanguageProvider,
        JVMDocumentProvider,
        mapOf(
            Language.Kotlin to { KotlinPsiParser() },
            Language.Java to { JavaPsiParser() },
            Language.Python to { PythonPsiParser() },
            Language.JavaScript to { JsxPsiParser() },
            Language.TypeScript to { TxPsiParser() },
        )
    )

    // The reference side and the `SymbolIndex` share this workspace, so both see the same root and
    // apply the same `pathsToIgnore` filter, which is passed through as given, even when null.
    val workspaceProvider = JVMWorkspaceProvider(roots = setOf(root), pathsToIgnore = pathsToIgnore)

    // This calls the imported overload, which takes file selection, reading, workspace, reference,
    // resolve and document providers explicitly. This function only wires JVM implementations into
    // it.
    return legacyDirectoryRepomapStrategy(
        selectFiles = JVMFileSystemProvider.Select,
        readFile = JVMFileSystemProvider.Read,
        workspaceProvider = workspaceProvider,
        referenceProvider = ComposedReferenceProvider(
            listOf(
                KotlinReferenceProviderForRepoMap(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                JavaReferenceProviderForRepoMap(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                PythonReferenceProviderForRepoMap(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                JavascriptReferenceProviderForRepoMap(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                TypescriptReferenceProviderForRepoMap(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
            )
        ),
        resolveProvider = run {
            // Calling this lambda builds the whole `SymbolIndex` over `root` synchronously through
            // `runBlocking`, which can be slow on a large tree. The lambda itself does nothing
            // until it is invoked, so creating the strategy stays cheap.
            val resolveProviderFactory = {
                DummyResolveProvider(
                    SymbolIndex(
                    listOf(
                        KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                        JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                        PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                        JavascriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                        TypescriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                    ),
                    selectFiles = JVMFileSystemProvider.Select,
                    readFile = JVMFileSystemProvider.Read,
                    languageProvider = JVMLanguageProvider,
                    workspaceProvider = workspaceProvider
                ).also { runBlocking { it.build(root) } },
                    listOf(
                        KotlinLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                        JavaLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                        PythonLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                        JavascriptLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                        TypescriptLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, stateProvider),
                    ),
                    languageProvider = JVMLanguageProvider,
                    documentProvider = JVMDocumentProvider
                )
            }
            // Adapts the resolver, which works on offsets, to the `ResolveProvider` interface,
            // which works on syntax nodes.
            object : ResolveProvider<Path, SyntaxNode> {
                // The symbol index is built on first use only
                private val resolveProvider by lazy { resolveProviderFactory() }
                /**
                 * Even this applicability check reads `resolveProvider`, so the first call of
                 * either method pays for building the full index.
                 */
                override suspend fun isApplicable(file: Path): Boolean = resolveProvider.isApplicable(file)

                /**
                 * The returned flow comes straight from the delegate and is not collected or
                 * buffered here.
                 */
                override suspend fun resolve(
                    file: Path,
                    reference: SyntaxNode
                ): Flow<SourcePosition<Path>> {
                    // Only the node's start offset is passed on, so the delegate resolves whatever
                    // symbol it finds at that position in `file`, not the node object itself.
                    return resolveProvider.resolve(file, reference.startOffset)
                }
            }
        },
        documentProvider = JVMDocumentProvider,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configurations = configurations
    )
}
