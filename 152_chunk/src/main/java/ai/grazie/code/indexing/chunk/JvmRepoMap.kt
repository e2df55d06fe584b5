/*
 * Parses source files and builds a cross-file reference graph for Kotlin, Java, Python, JavaScript
 * and TypeScript. One syntax node provider is built once and handed to every symbol collector,
 * local resolver and reference provider, so they all share the same parsers.
 * buildTreeWithCodeEngine only parses the files from the flow. buildWithReferences first builds a
 * symbol index over the project, then feeds each file to a RepoMap, freezes it and prints the
 * graph to standard output.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.features.java.JavaReferenceProvider
import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.javascript.JavascriptReferenceProvider
import ai.grazie.code.features.javascript.resolve.JavascriptLocalResolveProvider
import ai.grazie.code.features.javascript.resolve.JavascriptSymbolCollector
import ai.grazie.code.features.kotlin.KotlinReferenceProvider
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.PythonReferenceProvider
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.features.resolve.SymbolIndex
import ai.grazie.code.features.typescript.TypescriptReferenceProvider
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
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KotlinPsiParser

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * The files flow is collected in each of the two build methods, and the coroutine scope is passed
 * only to RepoMap.
 */
class JvmRepoMap(
    private val workspaceProvider: JVMWorkspaceProvider,
    private val projectRoot: Path,
    private val files: Flow<Path>,
    private val cs: CoroutineScope
) {
    /**
     * Parsers are supplied as factory lambdas keyed by Language, so the provider creates each
     * parser itself rather than receiving a built one.
     */
    private val syntaxNodeProvider = CachedSyntaxNodeProvider(
        JVMLanguageProvider, JVMDocumentProvider, mapOf(
            Language.kotlin to { KotlinPsiParser() },
            Language.java to { JavaPsiParser() },
            Language.python to { PythonPsiParser() },
            Language.javaScript to { JsxPsiParser() },
            Language.typeScript to { TxPsiParser() }
        )
    )

    /**
     * Holds one collector per language, matching the five languages in the parser map; SymbolIndex
     * uses this list to gather symbols.
     */
    internal val symbolCollectors: List<CommonSymbolCollector<Path>> = listOf(
        KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        JavascriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        TypescriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider)
    )

    /**
     * The select and read objects are stored as fields so SymbolIndex and RepoMap get the same
     * instances.
     */
    internal val fileSystemProviderSelect: JVMFileSystemProvider.Select = JVMFileSystemProvider.Select
    internal val fileSystemProviderRead: JVMFileSystemProvider.Read = JVMFileSystemProvider.Read
    internal val languageProvider: JVMLanguageProvider = JVMLanguageProvider
    /**
     * A limit in characters, compared against text.length: a file of 100000 characters is parsed,
     * and one of 100001 is skipped. Only buildTreeWithCodeEngine checks it.
     */
    internal val maxFileSize = 100000

    /**
     * The whole file is read before the size check, so a large file is still loaded into memory
     * once.
     */
    suspend fun buildTreeWithCodeEngine() {
        files.collect { file ->
            val text = fileSystemProviderRead.readText(file)
            // Files above the size limit are not parsed
            if (text.length > maxFileSize) return@collect
            // The returned node is discarded; the call is made only for the parsing the provider
            // performs.
            syntaxNodeProvider.getSyntaxNode(file)
        }
    }

    suspend fun buildWithReferences() {
        val index = SymbolIndex(
            projectRoot,
            symbolCollectors,
            fileSystemProviderSelect,
            fileSystemProviderRead,
            languageProvider,
            workspaceProvider
        )
        // build runs to completion before the resolve provider is created, because that provider
        // looks up symbols through this index.
        index.build()
        // Combines the project-wide index with the five per-language local resolvers, all of which
        // use the shared syntax node provider.
        val resolveProvider = DummyResolveProvider(
            index,
            listOf(
                KotlinLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
                JavaLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
                PythonLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
                JavascriptLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
                TypescriptLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider)
            ),
            JVMLanguageProvider,
            JVMDocumentProvider
        )
        // Merges the five per-language reference providers into one, which RepoMap uses to find
        // references in each file.
        val referenceProvider = ComposedReferenceProvider(
            listOf(
                KotlinReferenceProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
                JavaReferenceProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
                PythonReferenceProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
                JavascriptReferenceProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
                TypescriptReferenceProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            ),
        )

        // Resolves syntax node references by their start offset
        val repoMap = RepoMap(referenceProvider, object : ResolveProvider<Path, SyntaxNode> {
            override suspend fun resolve(path: Path, reference: SyntaxNode): Flow<SourcePosition<Path>> {
                return resolveProvider.resolve(path, reference.startOffset)
            }

            // Applicability is delegated to the resolve provider unchanged.
            override suspend fun isApplicable(path: Path): Boolean {
                return resolveProvider.isApplicable(path)
            }
        }, workspaceProvider, fileSystemProviderSelect, cs)
        // Files are processed one at a time, in the order the flow emits them.
        files.collect { repoMap.processFile(it) }
        // Freezing happens only after every file has been processed and before the graph is
        // dumped.
        repoMap.freeze()
        repoMap.dumpGraph(out = System.out)
    }
}
