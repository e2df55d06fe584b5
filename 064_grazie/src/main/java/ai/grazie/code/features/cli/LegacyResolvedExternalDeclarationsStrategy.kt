/*
 * Builds a legacy context-collection strategy for Java, Kotlin and Python files under a single
 * root. One cached syntax node provider, fed by per-language parser factories, is shared by every
 * reference finder, local resolver, symbol collector and declaration finder created here.
 * Reference lookup, resolution and declaration lookup are each composed from the three
 * per-language providers and handed to the common strategy builder. The symbol index and the
 * resolver built on it are deferred until resolution is first requested.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyResolvedExternalDeclarationsStrategy
import ai.grazie.code.features.java.JavaParser
import ai.grazie.code.features.java.JavaReferenceByOffsetProvider
import ai.grazie.code.features.java.completion.context.providers.PsiJavaDeclarationByIdentifierOffsetProvider
import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.KotlinReferenceByOffsetProvider
import ai.grazie.code.features.kotlin.completion.context.providers.PsiKotlinDeclarationByIdentifierOffsetProvider
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.PythonReferenceByOffsetProvider
import ai.grazie.code.features.python.completion.providers.PsiPythonDeclarationByIdentifierOffsetProvider
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.features.resolve.SymbolIndex
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.jvm.JVMWorkspaceProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.ComposedDeclarationByIdentifierOffsetProvider
import ai.grazie.code.insight.model.ComposedReferenceByRequestProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.psi.Parser
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

import java.nio.file.Path
import kotlin.time.Duration

@RequiresOptIn(
    level = RequiresOptIn.Level.ERROR,
    message = "This context collection strategy is legacy, the migration path is unclear."
)
annotation class LegacyContextCollectionStrategyApi

/**
 * Opting in here keeps these requirements inside this function instead of passing them on to its
 * callers.
 */
@OptIn(
    LegacyContextCollectionStrategyApi::class,
    NonStandardCodeSnippetExtractorApi::class,
    NonStandardPreScoreLimitApi::class
)
/**
 * root is both the only workspace root and the directory handed to symbol indexing; pathsToIgnore
 * reaches only the workspace provider, while the remaining parameters pass straight through to the
 * common builder.
 */
fun legacyResolvedExternalDeclarationsStrategy(
    root: Path,
    pathsToIgnore: Regex?,
    configurations: Map<String, Any> = emptyMap(),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
): LegacyContextCollectionStrategy<Path> {
    val languageProvider = JVMLanguageProvider
    val documentProvider = JVMDocumentProvider
    // Values are factories rather than parser instances, so each invocation yields a fresh parser;
    // no other language has a parser here.
    val parsers = mapOf<Language, () -> Parser>(
        Language.java to { JavaParser() },
        Language.kotlin to { KotlinPsiParser().asParser() },
        Language.python to { PythonPsiParser().asParser() },
    )
    // This one instance is passed to every language provider below, so all of them go through the
    // same syntax cache.
    val syntaxNodeProvider = CachedSyntaxNodeProvider(languageProvider, documentProvider, parsers)
    val workspaceProvider = JVMWorkspaceProvider(setOf(root), pathsToIgnore)

    // Invoked by the lazy delegate inside the resolve provider, not here: it builds the index from
    // the three collectors, blocks the calling thread while root is indexed, then wraps the index
    // and the local resolvers in a DummyResolveProvider.
    val resolveProviderFactory = {
        val symbolIndex = SymbolIndex(
            listOf(
                JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
                KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
                PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            ),
            JVMFileSystemProvider.ReadOnly,
            JVMLanguageProvider,
            workspaceProvider
        ).also { symbolIndex ->
            runBlocking {
                indexSymbols(symbolIndex, root)
            }
        }

        val localResolveProviders = listOf(
            JavaLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            KotlinLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            PythonLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider)
        )

        DummyResolveProvider(
            symbolIndex,
            localResolveProviders,
            JVMLanguageProvider,
            JVMDocumentProvider
        )
    }

    val fileSystemProvider = JVMFileSystemProvider.ReadOnly

    // Java, Kotlin and Python reference finders are exposed as a single provider, with the choice
    // per request left to the composed provider.
    val referenceProvider = ComposedReferenceByRequestProvider(
        listOf(
            JavaReferenceByOffsetProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            KotlinReferenceByOffsetProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            PythonReferenceByOffsetProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider)
        )
    )

    // Adapts the node-based interface to the offset-based resolver: a reference node is reduced to
    // its start offset, so a node starting at offset 120 resolves exactly as offset 120 in the
    // same file would.
    val resolveProvider = object : ResolveProvider<Path, SyntaxNode> {
        private val resolveProvider by lazy(resolveProviderFactory) // the symbol index is built on first use

        // Whichever method is called first pays for the whole index build; later calls reuse the
        // resolver, and the default synchronized lazy makes concurrent first callers wait for the
        // one build.
        override suspend fun isApplicable(path: Path): Boolean =
            resolveProvider.isApplicable(path)

        override suspend fun resolve(path: Path, reference: SyntaxNode): Flow<SourcePosition<Path>> =
            resolveProvider.resolve(path, reference.startOffset)
    }

    val declarationProviders = listOf(
        PsiJavaDeclarationByIdentifierOffsetProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        PsiKotlinDeclarationByIdentifierOffsetProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        PsiPythonDeclarationByIdentifierOffsetProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
    )

    // The argument list matches the imported common overload, not this function, so the call does
    // not recurse.
    return legacyResolvedExternalDeclarationsStrategy(
        fileSystemProvider,
        workspaceProvider,
        documentProvider,
        referenceProvider,
        resolveProvider,
        ComposedDeclarationByIdentifierOffsetProvider(declarationProviders),
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        programOriginComment = "references provided by crawling a file up",
        configurations = configurations
    )
}
