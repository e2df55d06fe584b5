/*
 * Builds the language tooling behind the dataset CLI commands for code completion.
 * getContextCollectionStrategies gives each registered language an ordered list of context
 * collection strategies: common ones, then language-specific ones, then two shared cross-language
 * ones. Both collectContexts overloads rebuild that whole map on every call, pick one strategy by
 * name and hand it to ContextCollector. One overload writes the result to a file and the other
 * returns it as a sequence. buildIndex walks the workspace files and dumps a JVM package index,
 * while processSplits transforms split files with a per-language processor and writes them into a
 * mirrored directory tree.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.common.StarCoderLoader
import ai.grazie.code.features.common.cli.completion.context.ContextCollector
import ai.grazie.code.features.common.cli.completion.context.commonContextCollectionStrategies
import ai.grazie.code.features.common.cli.completion.splitting.readSplits
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessor
import ai.grazie.code.features.common.cli.completion.splitting.processing.processSplits
import ai.grazie.code.features.common.cli.completion.splitting.processing.selectSplitFiles
import ai.grazie.code.features.common.cli.completion.splitting.writeSplits
import ai.grazie.code.features.common.completion.context.path.traverseAllProjectFilesFrom
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.hcl.completion.context.hclContextCollectionStrategies
import ai.grazie.code.features.java.JavaParser
import ai.grazie.code.features.java.cli.completion.context.javaContextCollectionStrategies
import ai.grazie.code.features.java.cli.completion.context.javaPathsToIgnore
import ai.grazie.code.features.jvm.completion.JVMPackageIndexBuilder
import ai.grazie.code.features.kotlin.cli.completion.context.kotlinContextCollectionStrategies
import ai.grazie.code.features.kotlin.cli.completion.context.kotlinPathsToIgnore
import ai.grazie.code.features.kotlin.cli.completion.splitting.kotlinSplitProcessingStrategies
import ai.grazie.code.features.python.cli.completion.context.pythonContextCollectionStrategies
import ai.grazie.code.features.python.cli.completion.splitting.pythonSplitProcessingStrategies
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.jvm.JVMWorkspaceProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.toList

/**
 * Each call parses nothing yet but constructs every strategy for every language and loads the text
 * encoder, so the cost is paid even when the caller needs a single strategy.
 */
fun getContextCollectionStrategies(
    root: Path,
    editorActivityMockDataDir: Path? = null,
    prebuiltIndex: Path?,
    configurations: Map<String, Any>,
): Map<Language, List<LegacyContextCollectionStrategy<Path>>> {
    val languageProvider = JVMLanguageProvider
    val documentProvider = JVMDocumentProvider

    // Parsers are registered as factory lambdas per language rather than as ready instances;
    // Kotlin and Python PSI parsers are adapted through asParser while JavaParser is used
    // directly.
    val syntaxNodeProvider = CachedSyntaxNodeProvider(
        languageProvider = languageProvider,
        documentProvider = documentProvider,
        parsers = mapOf(
            Language.kotlin to { KotlinPsiParser().asParser() },
            Language.java to { JavaParser() },
            Language.python to { PythonPsiParser().asParser() },
        )
    )

    // Only Java, Kotlin and Kotlin script have ignore patterns, so every other language passes
    // null as pathsToIgnore to its common strategies.
    val pathsToIgnore = mapOf(
        Language.java to javaPathsToIgnore,
        Language.kotlin to kotlinPathsToIgnore,
        Language.kotlinScript to kotlinPathsToIgnore,
    )
    // Jupyter reuses the Python strategies and Kotlin script reuses the Kotlin ones, but each
    // entry calls the factory separately and so gets its own list.
    val languageSpecificStrategiesMap = mapOf(
        Language.HCL to hclContextCollectionStrategies(root),
        Language.java to javaContextCollectionStrategies(root, prebuiltIndex, syntaxNodeProvider),
        Language.jupyter to pythonContextCollectionStrategies(root, syntaxNodeProvider),
        Language.kotlin to kotlinContextCollectionStrategies(root, prebuiltIndex, syntaxNodeProvider),
        Language.kotlinScript to kotlinContextCollectionStrategies(root, prebuiltIndex, syntaxNodeProvider),
        Language.python to pythonContextCollectionStrategies(root, syntaxNodeProvider),
    )
    // Languages missing here fall back to LanguageSet.of(language) below; C shares the CPP set and
    // Jupyter the Python set.
    val languageSetMap = mapOf(
        Language.C to LanguageSet.Completion.Jet.CPP,
        Language.CPP to LanguageSet.Completion.Jet.CPP,
        Language.CSS to LanguageSet.Completion.Jet.CSS,
        Language.HTML to LanguageSet.Completion.Jet.HTML,
        Language.javaScript to LanguageSet.Completion.Jet.javaScript,
        Language.jupyter to LanguageSet.Completion.Jet.python,
        Language.kotlin to LanguageSet.Completion.Jet.kotlin,
        Language.kotlinScript to LanguageSet.Completion.Jet.kotlin,
        Language.typeScript to LanguageSet.Completion.Jet.typeScript,
        Language.unknown to LanguageSet.Any,
    )
    // runBlocking blocks the calling thread until the encoder is loaded; the one encoder is then
    // shared by the common strategies of every language.
    val encoder = runBlocking { StarCoderTextEncoder.load(StarCoderLoader) }

    // These two strategy instances are appended to every language's list. Their ignore regex wraps
    // each pattern in a group and joins them with "|", so patterns a and b give "(a)|(b)"; the
    // Kotlin pattern appears twice because two map entries share it. The repomap strategy gets a
    // one-minute timeout, the external declarations strategy 300 ms.
    val languageIndependentStrategies = listOf<LegacyContextCollectionStrategy<Path>>(
        legacySimilarPlacesByRepomapOnAllReferencesStrategy(
            projectRoot = root, pathsToIgnore = Regex(pathsToIgnore.values.joinToString("|") { "(${it.pattern})" }),
            configurations = configurations, timeout = 1.minutes
        ),
        legacyResolvedExternalDeclarationsStrategy(
            projectRoot = root, pathsToIgnore = Regex(pathsToIgnore.values.joinToString("|") { "(${it.pattern})" }),
            configurations = configurations, timeout = 300.milliseconds
        ),
    )

    // Every registered language gets an entry, even one with no language-specific strategies.
    return Language.registeredLanguages().associateWith { language ->
        val languageSet = languageSetMap[language] ?: LanguageSet.of(language)
        val commonStrategies = commonContextCollectionStrategies(
            languageSet = languageSet,
            pathsToIgnore = pathsToIgnore[language],
            projectRoot = root,
            editorActivityMockDataDir = editorActivityMockDataDir,
            configurations = configurations,
            encoder = encoder,
        )

        // A language without its own strategies contributes an empty list, leaving only the common
        // and shared ones.
        val languageSpecificStrategies = languageSpecificStrategiesMap[language] ?: emptyList()

        // The order matters to the name lookup in collectContexts: find returns the first match,
        // so a common strategy would shadow a later one with the same name.
        commonStrategies + languageSpecificStrategies + languageIndependentStrategies
    }
}

fun getSplitProcessingStrategies(): Map<Language, Map<SplitProcessingStrategy, SplitProcessor>> {
    val kotlinStrategies = kotlinSplitProcessingStrategies()
    val pythonStrategies = pythonSplitProcessingStrategies()

    return mapOf(
        Language.kotlin to kotlinStrategies,
        Language.python to pythonStrategies
    )
}

/**
 * Writes the collected contexts to outputFile and returns nothing. Both lookups below fail with
 * IllegalArgumentException: the first when the language is not among the registered languages, the
 * second when no strategy in its list has the given name.
 */
fun collectContexts(
    language: Language,
    inputDirectory: Path,
    outputFile: Path,
    strategyName: String,
    splitsFile: Path,
    sortContext: Boolean,
    contentLengthLimit: Int,
    filesNumberLimit: Int,
    editorActivityMockDataDir: Path?,
    prebuiltIndex: Path?,
    configurations: Map<String, Any>
) {
    // The project root passed to the strategies is the same inputDirectory that ContextCollector
    // later walks.
    val languageStrategies = getContextCollectionStrategies(inputDirectory, editorActivityMockDataDir, prebuiltIndex, configurations)[language]
        ?: throw IllegalArgumentException("Unknown language in context collection command")
    val strategy = languageStrategies.find { it.name == strategyName }
        ?: throw IllegalArgumentException("Unknown strategy name in context collection command")

    ContextCollector(language, strategy).collectContexts(
        projectRoot = inputDirectory,
        splitsFile = splitsFile,
        outputFile = outputFile,
        sortContext = sortContext,
        contentLengthLimit = contentLengthLimit,
        filesNumberLimit = filesNumberLimit,
    )
}

/**
 * Same lookup as the file-writing overload, but returns the contexts as a Sequence and gives
 * defaults for the limits and optional paths; contentLengthLimit and filesNumberLimit are passed
 * through unchanged.
 */
fun collectContexts(
    language: Language,
    inputDirectory: Path,
    strategyName: String,
    splitsFile: Path,
    sortContext: Boolean = false,
    contentLengthLimit: Int = -1,
    filesNumberLimit: Int = 10,
    editorActivityMockDataDir: Path? = null,
    prebuiltIndex: Path? = null,
    configurations: Map<String, Any>
): Sequence<String> {
    val languageStrategies = getContextCollectionStrategies(inputDirectory, editorActivityMockDataDir, prebuiltIndex, configurations)[language]
        ?: throw IllegalArgumentException("Unknown language in context collection command")
    val strategy = languageStrategies.find { it.name == strategyName }
        ?: throw IllegalArgumentException("Unknown strategy name in context collection command")

    return ContextCollector(language, strategy).collectContexts(
        projectRoot = inputDirectory,
        splitsFile = splitsFile,
        sortContext = sortContext,
        contentLengthLimit = contentLengthLimit,
        filesNumberLimit = filesNumberLimit,
    )
}

/**
 * Builds and dumps a package index only for Kotlin or Java; any other language throws
 * IllegalArgumentException.
 */
fun buildIndex(
    language: Language,
    inputDirectory: Path,
    outputFile: Path
) {
    runBlocking {
        val workspaceProvider = JVMWorkspaceProvider(setOf(inputDirectory))
        // The flow of workspace roots is collected into a list before traversal, which is why this
        // runs inside runBlocking.
        val workspaceRoots = workspaceProvider.workspaceRoots().toList()
        val paths = traverseAllProjectFilesFrom(workspaceRoots, JVMFileSystemProvider.ReadOnly, workspaceProvider)
        when (language) {
            // The language check runs only after the file paths are gathered; Kotlin and Java
            // share the same JVM index builder.
            Language.kotlin, Language.java -> JVMPackageIndexBuilder.buildAndDumpTo(paths, outputFile, inputDirectory)
            else -> throw IllegalArgumentException("Unsupported language in build index command")
        }
    }
}

fun processSplits(
    language: Language,
    inputDirectory: Path,
    outputDirectory: Path,
    strategy: SplitProcessingStrategy,
    fraction: Double,
    seed: Int
) {
    val files = selectSplitFiles(inputDirectory)
    // The double !! throws NullPointerException when the language is neither Kotlin nor Python, or
    // when its map has no processor for the strategy.
    val splitProcessor = getSplitProcessingStrategies()[language]!![strategy]!!

    println(
        "Split processing for $language with strategy ${strategy.id} and fraction $fraction. " +
        "Results are saved to $outputDirectory"
    )

    files.forEach {
        // Mirrors the input tree: with input /data, file /data/a/b and output /out, the result
        // goes to /out/a/b.
        val outputFile = Paths.get("$outputDirectory/${inputDirectory.relativize(it)}")

        // The splits are read in full first, so their count can be printed, and are then wrapped
        // as a sequence for processing.
        val splits = readSplits(inputDirectory, it)
        // The same fraction and seed are passed for every file, so each file is processed with
        // identical settings.
        val processed = processSplits(splits.asSequence(), strategy, splitProcessor, fraction, seed)

        println("Processing ${splits.size} splits from $it with strategy ${strategy.id} and fraction $fraction")
        // writeSplits takes the language alongside the processed splits and the mirrored output
        // path.
        writeSplits(inputDirectory, outputFile, processed, language)
    }
}
