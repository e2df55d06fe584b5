/*
 * Builds a RepoMap over a workspace in which every reference in Java, JavaScript, Kotlin, Python
 * and TypeScript files is considered. One function wires the per-language parsers, reference
 * providers and symbol collectors into a shared symbol index and an empty RepoMap. The other
 * function fills that index from all snapshot files, then asks the map to process each file and
 * waits for all of them. The index must be complete before processing starts, because resolution
 * looks symbols up in that same index.
 */
package ai.grazie.code.features.repomap.cli.references

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.javascript.resolve.JavascriptSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.features.repomap.cli.WorkspaceSnapshot
import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.features.resolve.MutableSymbolIndex
import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.ComposedReferenceProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.code.insight.psi.useNodeStartOffsetAsReference
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser
import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import java.nio.file.Path
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.asFlow
import org.jetbrains.annotations.TestOnly

/**
 * Each phase is timed with a monotonic clock and printed. The map is returned only after every
 * requested file has been processed, so callers get a finished map. The dispatcher and concurrency
 * values are passed straight through to the RepoMap.
 */
suspend fun buildRepoMapOnAllReferences(
    snapshot: WorkspaceSnapshot,
    cs: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    concurrency: Int = RepoMap.DEFAULT_CONCURRENCY
): RepoMap<Path, SyntaxNode> {
    println(
        "Building a RepoMap on all references for ${snapshot.files.size} files. " +
            "Supported languages: Java, JavaScript, Kotlin, Python and TypeScript"
    )

    // The index and the map are created together so that the map holds the same index instance
    // that is built on the next lines.
    val (symbolIndex, repoMap) = createEmptyIndexAndRepoMapOnAllReferences(snapshot.workspaceProvider, cs, dispatcher, concurrency)

    val symbolIndexMark = TimeSource.Monotonic.markNow()
    // The whole index is built from all snapshot files before any file is handed to the map.
    // Processing a file first could resolve against an index that is still incomplete.
    symbolIndex.build(snapshot.files.asFlow())
    val symbolIndexTime = symbolIndexMark.elapsedNow()
    println("Symbol index has been built in $symbolIndexTime")

    val repoMapMark = TimeSource.Monotonic.markNow()
    // processFile only requests processing. The wait on the next line is what guarantees that all
    // of these requests have finished before the elapsed time is read.
    snapshot.files.forEach { repoMap.processFile(it) }
    repoMap.waitForRequestedFilesToBeProcessed()
    val repoMapTime = repoMapMark.elapsedNow()
    println("RepoMap has been built in $repoMapTime")

    return repoMap
}

@TestOnly
fun createEmptyIndexAndRepoMapOnAllReferences(
    workspaceProvider: WorkspaceProvider<Path>,
    cs: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    concurrency: Int = RepoMap.DEFAULT_CONCURRENCY
): Pair<MutableSymbolIndex<Path>, RepoMap<Path, SyntaxNode>> {
    val languageProvider = JVMLanguageProvider
    val documentProvider = JVMDocumentProvider
    // Parsers are supplied as factory lambdas, one per language. A file whose language has no
    // entry in this map gets no parser from this provider.
    val syntaxNodeProvider = CachedSyntaxNodeProvider(
        languageProvider,
        documentProvider,
        mapOf(
            Language.java to { JavaPsiParser().asParser() },
            Language.javaScript to { JsxPsiParser().asParser() },
            Language.kotlin to { KotlinPsiParser().asParser() },
            Language.python to { PythonPsiParser().asParser() },
            Language.typeScript to { TxPsiParser().asParser() }
        )
    )
    // The five per-language reference providers are combined into one. They all share the single
    // syntax node provider created above.
    val referenceProvider = ComposedReferenceProvider(
        listOf(
            JavaReferenceProviderForRepoMap(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            JavascriptReferenceProviderForRepoMap(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            KotlinReferenceProviderForRepoMap(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            PythonReferenceProviderForRepoMap(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            TypescriptReferenceProviderForRepoMap(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider)
        )
    )
    // The index gathers symbols through one collector per language. The collectors reuse the same
    // syntax node provider as the reference providers.
    val symbolIndex = MutableSymbolIndex(
        listOf(
            JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            JavascriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
            TypescriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider)
        ),
        JVMFileSystemProvider.Select,
        JVMFileSystemProvider.Read,
        JVMLanguageProvider,
        workspaceProvider
    )
    // Resolution runs against the same symbol index that RepoMap receives below. The empty list is
    // passed as the second argument.
    val resolveProvider = useNodeStartOffsetAsReference(
        DummyResolveProvider(
            symbolIndex,
            emptyList(),
            JVMLanguageProvider,
            JVMDocumentProvider
        )
    )
    val repoMap = RepoMap(
        referenceProvider,
        resolveProvider,
        JVMFileSystemProvider.Select,
        cs, dispatcher, concurrency, symbolIndex
    )
    // The index is the first element of the pair, so callers can build it themselves before
    // processing files through the map.
    return symbolIndex to repoMap
}
