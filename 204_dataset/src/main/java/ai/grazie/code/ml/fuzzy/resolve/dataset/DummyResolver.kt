/*
 * Builds a by-name resolver over a symbol index of the project and turns each recorded call into
 * dataset lines. run first builds the index from the shared AST cache. It then reads the IJ
 * labels, keyed by call position, when a labels file is given. Each call of the calls file goes to
 * resolveCallsFlow inside a cold flow, and writeDataPoints collects that flow straight into the
 * output file, one JSON object a line. CachedSyntaxNodes lets the collectors and local resolvers
 * reuse the cached trees, parsing only files the cache lacks.
 */
package ai.grazie.code.ml.fuzzy.resolve.dataset

import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.javascript.resolve.JavascriptLocalResolveProvider
import ai.grazie.code.features.javascript.resolve.JavascriptSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.features.resolve.SymbolIndex
import ai.grazie.code.features.typescript.resolve.TypescriptLocalResolveProvider
import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.model.LocalResolveProvider
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.ml.fuzzy.resolve.FuzzyResolveFeatureProvider
import ai.grazie.code.ml.fuzzy.resolve.dataset.utils.CachingJavaSymbolCollector
import ai.grazie.code.ml.fuzzy.resolve.utils.UsageInfo
import ai.grazie.code.ml.fuzzy.resolve.utils.getAst

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import java.io.File
import java.nio.file.Path

import kotlin.io.path.bufferedWriter
import kotlin.io.path.readLines

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.KSerializer

/**
 * Builds the fuzzy-resolve dataset of a project: resolves each call of [functionCallsFile] by name
 * ([DummyResolveProvider] over a symbol index of the project) and writes one [FuzzyResolveDataPoint] a line
 * to [fuzzyDefinitionsFile], labelled by the IJ definitions when [ijDefinitionsFile] is given.
 */
class DummyResolver(
    val fileToAstCache: Map<Path, SyntaxNode>,
    private val projectRoot: Path,
    private val projectName: String,
    private val languages: List<Language>,
    private val functionCallsFile: Path,
    private val fuzzyDefinitionsFile: Path,
    private val ijDefinitionsFile: Path?,
    val minDefinitions: Int,
    val maxDefinitions: Int,
    val labeledOnly: Boolean,
    val useDefaultValues: Boolean,
    private val maxFileDepth: Int = Int.MAX_VALUE,
    private val maxFilesProcessed: Int = Int.MAX_VALUE,
) {
    /**
     * Created once per resolver; run passes the resolver itself to resolveCallsFlow, which so
     * reaches this provider and the public limits and flags.
     */
    val fuzzyResolveFeatureProvider = FuzzyResolveFeatureProvider()

    /**
     * The index is fully built before any call is read, and the label map is read once and shared
     * by all calls; with no labels file it stays null.
     */
    suspend fun run() {
        val dummyResolveProvider = buildDummyResolveProvider(projectRoot, languages, fileToAstCache, maxFileDepth, maxFilesProcessed)
        // One input builder serves every call of the run.
        val inputBuilder = FuzzyResolveFeatureProvider.Input.Builder(JVMDocumentProvider, JVMLanguageProvider, JVMFileSystemProvider.Select)
        val ijUsages = readIJUsages(ijDefinitionsFile)
        // The flow is cold: nothing is resolved until writeDataPoints has opened the output file
        // and starts collecting, and calls are then resolved one at a time in file order.
        writeDataPoints(fuzzyDefinitionsFile, FuzzyResolveDataPoint.serializer(), flow {
            for (usageInfo in readUsages(functionCallsFile)) {
                resolveCallsFlow(projectRoot, usageInfo, dummyResolveProvider, this@DummyResolver, ijUsages, inputBuilder)
            }
        })
    }

    companion object {
        /** The file extensions of [language], without the dot. */
        fun getExtensions(language: Language): List<String> = language.extensions
    }
}

/** The trees of the AST cache; a file outside it is parsed. */
private class CachedSyntaxNodes(private val fileToAstCache: Map<Path, SyntaxNode>) : SyntaxNodeProvider<Path> {
    /**
     * A path must equal a cache key as a Path to hit it, so the same file spelled relative instead
     * of absolute is parsed again from disk.
     */
    override suspend fun parse(path: Path): SyntaxNode = fileToAstCache[path] ?: parseFile(path.toFile())

    /**
     * Text of a language without a parser throws IllegalStateException instead of returning null.
     */
    override suspend fun parse(charSequence: CharSequence, language: Language): SyntaxNode =
        getAst(charSequence.toString(), language) ?: error("No parser for $language")
}

/** Parses a source file by the language of its extension. */
fun parseFile(file: File): SyntaxNode {
    // An unknown extension or a language without a parser throws IllegalStateException instead of
    // yielding a tree.
    val language = Language.findByExtension(file.extension) ?: error("Unknown language of $file")
    return getAst(file.readText(), language) ?: error("No parser for $language: $file")
}

/** Resolves by name over an index of the files of [languages] under [projectRoot], read from the AST cache. */
internal suspend fun buildDummyResolveProvider(
    projectRoot: Path,
    languages: List<Language>,
    fileToAstCache: Map<Path, SyntaxNode>,
    maxFileDepth: Int,
    maxFilesProcessed: Int,
): DummyResolveProvider<Path, Path> {
    // One provider for all collectors and local resolvers, so each reads the same cached trees.
    val syntaxNodes = CachedSyntaxNodes(fileToAstCache)
    val collectors = mutableListOf<SymbolCollector<Path>>()
    val localResolvers = mutableListOf<LocalResolveProvider<Path>>()
    // Each of the five handled languages adds one collector and one local resolver; any other
    // language adds nothing, and a language listed twice is added twice. For [java, kotlin] the
    // index gets two collectors and the provider two local resolvers.
    for (language in languages) when (language) {
        Language.java -> {
            // Java symbols come from a caching collector fed the AST cache directly, not through
            // the syntax node provider.
            collectors += CachingJavaSymbolCollector(fileToAstCache)
            localResolvers += JavaLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodes)
        }
        Language.kotlin -> {
            collectors += KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodes)
            localResolvers += KotlinLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodes)
        }
        Language.python -> {
            collectors += PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodes)
            localResolvers += PythonLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodes)
        }
        Language.javaScript -> {
            collectors += JavascriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodes)
            localResolvers += JavascriptLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodes)
        }
        Language.typeScript -> {
            collectors += TypescriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodes)
            localResolvers += TypescriptLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodes)
        }
    }
    // The index walks projectRoot as its only workspace root, limited by maxFileDepth and
    // maxFilesProcessed, both unlimited by default.
    val symbolIndex = SymbolIndex(
        projectRoot,
        collectors,
        JVMFileSystemProvider.Select,
        JVMFileSystemProvider.Read,
        JVMLanguageProvider,
        JVMWorkspaceProvider(setOf(projectRoot)),
        maxDepth = maxFileDepth,
        maxFilesProcessed = maxFilesProcessed,
    )
    // The index is filled here, so the provider returned below starts with every collected symbol.
    symbolIndex.build()
    return DummyResolveProvider(symbolIndex, localResolvers, JVMLanguageProvider, JVMDocumentProvider, LanguageSet(languages.toSet()))
}

/**
 * Reads the whole calls file at once and skips blank lines; a line that is not UsageInfo JSON
 * makes decoding throw, and since run reads this inside the flow, the output file has by then been
 * opened and emptied.
 */
internal fun readUsages(functionCallsFile: Path): List<UsageInfo> =
    functionCallsFile.readLines().filter(String::isNotBlank).map { jsonSerializer.decodeFromString(UsageInfo.serializer(), it) }

/** The IJ labels by [getUniqueKey] of their call, or null without a labels file. */
internal fun readIJUsages(ijDefinitionsFile: Path?): Map<String, IJDataPoint>? =
    ijDefinitionsFile?.readLines()?.filter(String::isNotBlank)
        ?.map { jsonSerializer.decodeFromString(IJDataPoint.serializer(), it) }
        ?.associateBy(::getUniqueKey)

/**
 * Opening the writer creates or truncates the file before the first element is collected, and use
 * closes it even when the flow throws, so a failed run keeps the lines written so far.
 */
internal suspend fun <T> writeDataPoints(file: Path, serializer: KSerializer<T>, dataPoints: Flow<T>) {
    file.bufferedWriter().use { out ->
        dataPoints.collect { out.appendLine(jsonSerializer.encodeToString(serializer, it)) }
    }
}
