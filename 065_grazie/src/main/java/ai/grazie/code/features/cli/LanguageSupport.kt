package ai.grazie.code.features.cli

import ai.grazie.code.features.common.StarCoderLoader
import ai.grazie.code.features.common.cli.completion.context.ContextCollector
import ai.grazie.code.features.common.cli.completion.context.commonContextCollectionStrategies
import ai.grazie.code.features.common.cli.completion.splitting.readSplits
import ai.grazie.code.features.common.cli.completion.splitting.writeSplits
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessor
import ai.grazie.code.features.common.cli.completion.splitting.processing.processSplits
import ai.grazie.code.features.common.cli.completion.splitting.processing.selectSplitFiles
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.hcl.completion.context.hclContextCollectionStrategies
import ai.grazie.code.features.java.JavaParser
import ai.grazie.code.features.java.cli.completion.context.javaContextCollectionStrategies
import ai.grazie.code.features.java.cli.completion.context.javaPathsToIgnore
import ai.grazie.code.features.jvm.completion.JVMPackageIndexBuilder
import ai.grazie.code.features.kotlin.KotlinParser
import ai.grazie.code.features.kotlin.cli.completion.context.kotlinContextCollectionStrategies
import ai.grazie.code.features.kotlin.cli.completion.context.kotlinPathsToIgnore
import ai.grazie.code.features.kotlin.cli.completion.splitting.kotlinSplitProcessingStrategies
import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.features.python.cli.completion.context.pythonContextCollectionStrategies
import ai.grazie.code.features.python.cli.completion.splitting.pythonSplitProcessingStrategies
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.traverseAllFilesUnder
import ai.grazie.code.files.model.ignore.createTopLevelDotIgnoreFilter
import ai.grazie.code.files.model.ignore.toTraversalFilter
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import ai.koog.rag.base.files.JVMFileSystemProvider
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes

suspend fun getContextCollectionStrategies(
    root: Path,
    editorActivityMockDataDir: Path? = null,
    prebuiltIndex: Path?,
    configurations: Map<String, Any>
): Map<Language, List<LegacyContextCollectionStrategy<Path>>> {
    // Parsers are given as factories. This one provider is shared by the Java, Kotlin,
    // KotlinScript, Python and Jupyter strategies.
    val syntaxNodeProvider = CachedSyntaxNodeProvider(
        JVMLanguageProvider,
        JVMDocumentProvider,
        mapOf(
            Language.Kotlin to { KotlinParser() },
            Language.Java to { JavaParser() },
            Language.Python to { PythonParser() }
        )
    )
    val pathsToIgnore = mapOf(
        Language.Java to javaPathsToIgnore,
        Language.Kotlin to kotlinPathsToIgnore,
        Language.KotlinScript to kotlinPathsToIgnore
    )
    // KotlinScript gets its own Kotlin strategy instances, and Jupyter reuses the Python
    // strategies.
    val languageSpecificStrategies = mapOf(
        Language.HCL to hclContextCollectionStrategies(root),
        Language.Java to javaContextCollectionStrategies(root, prebuiltIndex, syntaxNodeProvider),
        Language.Jupyter to pythonContextCollectionStrategies(root, syntaxNodeProvider),
        Language.Kotlin to kotlinContextCollectionStrategies(root, prebuiltIndex, syntaxNodeProvider),
        Language.KotlinScript to kotlinContextCollectionStrategies(root, prebuiltIndex, syntaxNodeProvider),
        Language.Python to pythonContextCollectionStrategies(root, syntaxNodeProvider)
    )
    val languageSets = mapOf(
        Language.C to LanguageSet.Completion.Jet.CPP,
        Language.CPP to LanguageSet.Completion.Jet.CPP,
        Language.CSS to LanguageSet.Completion.Jet.CSS,
        Language.HTML to LanguageSet.Completion.Jet.HTML,
        Language.JavaScript to LanguageSet.Completion.Jet.JavaScript,
        Language.Jupyter to LanguageSet.Completion.Jet.Python,
        Language.Kotlin to LanguageSet.Completion.Jet.Kotlin,
        Language.KotlinScript to LanguageSet.Completion.Jet.Kotlin,
        Language.TypeScript to LanguageSet.Completion.Jet.TypeScript,
        Language.Unknown to LanguageSet.Any
    )
    // These two strategies are appended to every language's list. Their ignore regex joins the
    // patterns of all languages, each wrapped in its own group, so that a "|" inside one pattern
    // cannot merge with its neighbours, e.g. "a|b" and "c" become "(a|b)|(c)".
    val languageIndependentStrategies =
        listOf(
            legacySimilarPlacesByRepomapOnAllReferencesStrategy(
                root = root,
                pathsToIgnore = Regex(pathsToIgnore.values.joinToString("|") { "(${it.pattern})" }),
                configurations = configurations,
                contextRelevancyTimeoutSeconds = 1.minutes
            ),
            legacyResolvedExternalDeclarationsStrategy(
                root = root,
                pathsToIgnore = Regex(pathsToIgnore.values.joinToString("|") { "(${it.pattern})" }),
                configurations = configurations,
                contextRelevancyTimeoutSeconds = 300.milliseconds
            )
        )
    // The encoder is loaded once per call and shared by the common strategies of all languages.
    val encoder = StarCoderTextEncoder.load(StarCoderLoader)
    // Every registered language gets an entry, so a lookup only fails for a language outside
    // Language.registeredLanguages().
    val strategies: Map<Language, List<LegacyContextCollectionStrategy<Path>>> =
        Language.registeredLanguages().associateWith { language ->
            val languageSet = languageSets[language] ?: LanguageSet.of(language)
            // This shadows the outer map. It is null for languages without ignore patterns, such
            // as Python or HCL.
            val pathsToIgnore = pathsToIgnore[language]
            (
                    commonContextCollectionStrategies(
                        languageSet = languageSet,
                        pathsToIgnore = pathsToIgnore,
                        root = root,
                        editorActivityMockDataDir = editorActivityMockDataDir,
                        configurations = configurations,
                        encoder = encoder
                    ) + (languageSpecificStrategies[language] ?: emptyList()) + languageIndependentStrategies
                    )
        }
    return strategies
}

suspend fun collectContexts(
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
    // Strategies for every registered language are built, and the encoder is loaded, on each call,
    // even though only one strategy is used.
    val strategies = getContextCollectionStrategies(inputDirectory, editorActivityMockDataDir = editorActivityMockDataDir, prebuiltIndex = prebuiltIndex, configurations = configurations)

    val languageStrategies = strategies[language]
        ?: throw IllegalArgumentException("Unknown language in context collection command")
    // The first strategy with a matching name wins. The order is common, then language-specific,
    // then language-independent, so a repeated name resolves to the earlier list.
    val strategy = languageStrategies.find { it.name == strategyName }
        ?: throw IllegalArgumentException("Unknown strategy name in context collection command")

    ContextCollector(language, strategy).collectContexts(
        inputDirectory,
        splitsFile,
        outputFile,
        sortContext,
        contentLengthLimit,
        filesNumberLimit
    )
}

/**
 * This variant returns the contexts as a sequence instead of writing an output file. It defaults
 * to 10 files and a length limit of -1.
 */
suspend fun collectContexts(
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
    val strategies = getContextCollectionStrategies(inputDirectory, editorActivityMockDataDir = editorActivityMockDataDir, prebuiltIndex = prebuiltIndex, configurations = configurations)

    val languageStrategies = strategies[language]
        ?: throw IllegalArgumentException("Unknown language in context collection command")
    val strategy = languageStrategies.find { it.name == strategyName }
        ?: throw IllegalArgumentException("Unknown strategy name in context collection command")

    return ContextCollector(language, strategy).collectContexts(
        inputDirectory,
        splitsFile,
        sortContext,
        contentLengthLimit,
        filesNumberLimit
    )
}

fun buildIndex(
    language: Language,
    inputDirectory: Path,
    outputFile: Path
) {
    // runBlocking bridges this non-suspending entry point to the suspending traversal and index
    // build.
    runBlocking {
        val roots = setOf(inputDirectory)
        val files = (
                traverseAllFilesUnder(
                    roots,
                    JVMFileSystemProvider.ReadOnly,
                    toTraversalFilter(
                        createTopLevelDotIgnoreFilter(
                            roots,
                            JVMFileSystemProvider.ReadOnly
                        )
                    )
                )
                )

        // The language is checked only after the traversal has been set up, so an unsupported
        // language still reaches the traversal call before it throws.
        when (language) {
            Language.Kotlin, Language.Java -> {
                JVMPackageIndexBuilder.buildAndDumpTo(
                    files,
                    outputFile,
                    inputDirectory
                )
            }

            else -> {
                throw IllegalArgumentException("Unsupported language in build index command")
            }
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
    val splitFiles = selectSplitFiles(inputDirectory)

    // The !! throws NullPointerException when the language has no entry, i.e. anything other than
    // Kotlin or Python, or when it has no processor for this strategy.
    val splitProcessor = getSplitProcessingStrategies()[language]!![strategy]!!

    println(
        "Split processing for $language with strategy ${strategy.id} and fraction $fraction. " +
                "Results are saved to $outputDirectory"
    )

    for (splitFile in splitFiles) {
        // If split files are in multiple directories maintain same structure
        val splitFileRelativeToSplitFiles = inputDirectory.relativize(splitFile)
        // This keeps the split file's path relative to the input directory, e.g. input /in and
        // file /in/a/s.json give outputDirectory/a/s.json.
        val outputFile = Paths.get("$outputDirectory/$splitFileRelativeToSplitFiles")

        // Read splits
        val splits = readSplits(inputDirectory, splitFile)

        // The same seed and fraction are passed for every split file.
        val processedSplits = processSplits(splits.asSequence(), strategy, splitProcessor, fraction, seed)

        println(
            "Processing ${splits.size} splits from $splitFile with strategy ${strategy.id} " +
                    "and fraction $fraction"
        )

        writeSplits(
            inputDirectory,
            outputFile,
            processedSplits,
            language
        )
    }
}

/**
 * A fresh map is built on each call.
 */
fun getSplitProcessingStrategies(): Map<Language, Map<SplitProcessingStrategy, SplitProcessor>> =
    mapOf(
        Language.Kotlin to kotlinSplitProcessingStrategies(),
        Language.Python to pythonSplitProcessingStrategies()
    )
