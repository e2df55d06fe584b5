/*
 * Builds a legacy context-collection strategy over one root directory for Java, Kotlin and Python
 * sources, and hands it to the common overload of the same name. A single cached syntax node
 * provider is created first and passed to every parser-backed component built later, so all of
 * them work from the same syntax trees. Resolution is wrapped in a lazy adapter, so building the
 * symbol index is put off until the strategy first asks whether a file is resolvable or resolves a
 * reference.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyResolvedExternalDeclarationsStrategy
import ai.grazie.code.features.java.JavaParser
import ai.grazie.code.features.java.JavaReferenceByOffsetProvider
import ai.grazie.code.features.java.completion.context.providers.PsiJavaDeclarationByIdentifierOffsetProvider
import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.KotlinParser
import ai.grazie.code.features.kotlin.KotlinReferenceByOffsetProvider
import ai.grazie.code.features.kotlin.completion.context.providers.PsiKotlinDeclarationByIdentifierOffsetProvider
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.features.python.PythonReferenceByOffsetProvider
import ai.grazie.code.features.python.completion.providers.PsiPythonDeclarationByIdentifierOffsetProvider
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.features.resolve.SymbolIndex
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.ComposedDeclarationByIdentifierOffsetProvider
import ai.grazie.code.insight.model.ComposedReferenceByRequestProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import java.nio.file.Path

import kotlin.time.Duration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

/**
 * preScoreLimit and softTimeout go to the delegated strategy unchanged; the default limit of
 * Int.MAX_VALUE leaves the count unbounded in practice.
 */
suspend fun legacyResolvedExternalDeclarationsStrategy(
    root: Path,
    pathsToIgnore: Regex?,
    configurations: Map<String, Any> = emptyMap(),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
): LegacyContextCollectionStrategy<Path> {
    // Parsers are given as factories keyed by language, so only Java, Kotlin and Python files get
    // a parser from this provider.
    val syntaxNodeProvider = CachedSyntaxNodeProvider(
        JVMLanguageProvider,
        JVMDocumentProvider,
        mapOf(
            Language.java to { JavaParser() },
            Language.kotlin to { KotlinParser() },
            Language.python to { PythonParser() },
        )
    )

    // The workspace holds just the single root, and the symbol index below is also rooted there.
    val workspace = setOf(root)

    // The workspace leaves out the paths that match pathsToIgnore.
    val workspaceProvider = JVMWorkspaceProvider(workspace, pathsToIgnore)

    // This lambda is only defined here. It first runs inside the lazy delegate further down, and
    // it builds the whole symbol index with runBlocking because a lazy initializer cannot suspend,
    // which blocks the calling thread until build() finishes.
    val resolveProviderFactory = {
        val symbolCollectors = listOf(
            JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        )

        val symbolIndex = SymbolIndex(
            root,
            symbolCollectors,
            JVMFileSystemProvider.Select,
            JVMFileSystemProvider.Read,
            JVMLanguageProvider,
            workspaceProvider,
        ).apply { runBlocking { build() } }

        val localResolveProviders = listOf(
            JavaLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            KotlinLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            PythonLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        )

        DummyResolveProvider(
            symbolIndex,
            localResolveProviders,
            JVMLanguageProvider,
            JVMDocumentProvider,
        )
    }

    // There is one reference provider per supported language, and the composed provider combines
    // them so the strategy sees a single source of references.
    val providers = listOf(
        JavaReferenceByOffsetProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        KotlinReferenceByOffsetProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        PythonReferenceByOffsetProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
    )
    val referenceByRequestProvider = ComposedReferenceByRequestProvider(providers)

    // The symbol index is only built when the resolve provider is first used
    val lazyResolveProvider = object : ResolveProvider<Path, SyntaxNode> {
        // The default lazy mode is synchronized, so concurrent first calls build the index once
        // and later calls reuse the same resolve provider.
        private val resolveProvider by lazy { resolveProviderFactory() }

        // A first call here also triggers the index build, not only a call to resolve.
        override suspend fun isApplicable(path: Path): Boolean = resolveProvider.isApplicable(path)

        // Adapts the node-based interface to the offset-based provider by passing only the
        // reference's start offset, so a node starting at offset 42 resolves exactly as offset 42
        // would.
        override suspend fun resolve(
            file: Path,
            reference: SyntaxNode,
        ): Flow<SourcePosition<Path>> = resolveProvider.resolve(
            file,
            reference.startOffset,
        )
    }

    // The string argument is a fixed description of this strategy, and the declaration lookup
    // composes one provider per language, as the reference providers do.
    return legacyResolvedExternalDeclarationsStrategy(
        JVMFileSystemProvider.ReadOnly,
        workspaceProvider,
        JVMDocumentProvider,
        referenceByRequestProvider,
        lazyResolveProvider,
        ComposedDeclarationByIdentifierOffsetProvider(
            listOf(
                PsiJavaDeclarationByIdentifierOffsetProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
                PsiKotlinDeclarationByIdentifierOffsetProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
                PsiPythonDeclarationByIdentifierOffsetProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            ),
        ),
        preScoreLimit,
        softTimeout,
        "references provided by crawling a file up",
        configurations,
    )
}
