/*
 * Builds the context-collection strategies for every registered language, picks one of them by
 * language and name to collect contexts, and builds a JVM package index for a source tree.
 * getContextCollectionStrategies puts together each language's list from three groups: common
 * strategies, the language's own strategies, and a shared set of language-independent ones. Both
 * collectContexts overloads call it, look up the requested strategy, and hand it to
 * ContextCollector. One overload writes the result to a file; the other returns it as a sequence.
 * buildIndex walks the input tree separately and only handles Kotlin and Java.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.common.cli.completion.context.ContextCollector
import ai.grazie.code.features.common.cli.completion.context.commonContextCollectionStrategies
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.hcl.completion.context.hclContextCollectionStrategies
import ai.grazie.code.features.java.JavaParser
import ai.grazie.code.features.java.cli.completion.context.javaContextCollectionStrategies
import ai.grazie.code.features.java.cli.completion.context.javaPathsToIgnore
import ai.grazie.code.features.kotlin.KotlinParser
import ai.grazie.code.features.kotlin.completion.context.kotlinContextCollectionStrategies
import ai.grazie.code.features.kotlin.completion.context.kotlinDirsToIgnore
import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.features.python.completion.context.pythonContextCollectionStrategies
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.StarCoderLoader
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import ai.grazie.code.features.jvm.completion.JVMPackageIndexBuilder
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.traverseAllFilesUnder
import ai.grazie.code.files.model.ignore.createTopLevelDotIgnoreFilter
import ai.grazie.code.files.model.ignore.toTraversalFilter
import kotlinx.coroutines.runBlocking
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import java.nio.file.Path

/**
 * Keys the result by Language.registeredLanguages(). Each list runs in a fixed order: common
 * strategies, then language-specific ones (if any), then language-independent ones. Because the
 * lookups below take the first name match, this order decides which strategy wins when two share a
 * name.
 */
suspend fun getContextCollectionStrategies(
    root: Path,
    editorActivityMockDataDir: Path? = null,
    prebuiltIndex: Path?,
    configurations: Map<String, Any>
): Map<Language, List<LegacyContextCollectionStrategy<Path>>> {
    // A single provider is shared by the Java, Python and Jupyter strategies. It gets parser
    // factory lambdas for only Kotlin, Java and Python, not parser instances.
    val syntaxNodeProvider = CachedSyntaxNodeProvider(
        JVMLanguageProvider,
        JVMDocumentProvider,
        mapOf(
            Language.Kotlin to { KotlinParser() },
            Language.Java to { JavaParser() },
            Language.Python to { PythonParser() }
        )
    )
    // Only Java, Kotlin and KotlinScript have ignore patterns. Every other language later gets a
    // null pathsToIgnore for its common strategies.
    val pathsToIgnore = mapOf(
        Language.Java to javaPathsToIgnore,
        Language.Kotlin to kotlinDirsToIgnore,
        Language.KotlinScript to kotlinDirsToIgnore
    )
    // Jupyter reuses the Python strategies with the same root and provider. Kotlin and
    // KotlinScript each get their own call with identical arguments. Languages missing here get
    // only the common and language-independent strategies.
    val languageSpecificStrategies = mapOf<Language, List<LegacyContextCollectionStrategy<Path>>>(
        Language.HCL to hclContextCollectionStrategies(root),
        Language.Jupyter to pythonContextCollectionStrategies(root, syntaxNodeProvider),
        Language.Java to javaContextCollectionStrategies(root, prebuiltIndex, syntaxNodeProvider),
        Language.Kotlin to kotlinContextCollectionStrategies(root, prebuiltIndex),
        Language.KotlinScript to kotlinContextCollectionStrategies(root, prebuiltIndex),
        Language.Python to pythonContextCollectionStrategies(root, syntaxNodeProvider),
    )
    // The language-independent strategies are appended to every language's list. Their ignore regex joins the patterns of
    // all languages, each wrapped in its own group, so that a "|" inside one pattern cannot merge with its neighbours.
    val allPathsToIgnore = Regex(pathsToIgnore.values.joinToString("|") { "(${it.pattern})" })
    // These three strategies are created once, and the same instances are appended to every
    // language's list. The two repomap strategies have a one-minute soft timeout. The
    // external-declarations strategy has only 300 milliseconds.
    val languageIndependentStrategies = listOf(
        legacySimilarPlacesByRepomapOnAllReferencesStrategy(
            root = root,
            pathsToIgnore = allPathsToIgnore,
            configurations = configurations,
            softTimeout = 1.minutes,
        ),
        legacyDirectoryRepomapStrategy(
            root = root,
            pathsToIgnore = allPathsToIgnore,
            configurations = configurations,
            softTimeout = 1.minutes,
        ),
        legacyResolvedExternalDeclarationsStrategy(
            root = root,
            pathsToIgnore = allPathsToIgnore,
            configurations = configurations,
            softTimeout = 300.milliseconds,
        )
    )
    // Overrides the language set passed to the common strategies. C shares the CPP set, Jupyter
    // uses the Python set, KotlinScript uses the Kotlin set, and Unknown matches any language.
    // Languages not listed fall back to LanguageSet.of(language).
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
    // The encoder is loaded once per call and shared by the common strategies of all languages.
    val encoder = StarCoderTextEncoder.load(StarCoderLoader)
    val strategies: Map<Language, List<LegacyContextCollectionStrategy<Path>>> =
        Language.registeredLanguages().associateWith { language ->
            val languageSet = languageSets[language] ?: LanguageSet.of(language)
            // Shadows the outer map with this language's single pattern. It is null for every
            // language other than Java, Kotlin and KotlinScript.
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

/**
 * Writes the collected contexts to outputFile. Every call rebuilds the strategies for all
 * languages and reloads the encoder before using just one strategy.
 */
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
    val strategies = getContextCollectionStrategies(inputDirectory, editorActivityMockDataDir = editorActivityMockDataDir, prebuiltIndex = prebuiltIndex, configurations = configurations)

    // Throws IllegalArgumentException when the language is not among the registered languages.
    val languageStrategies = strategies[language]
        ?: throw IllegalArgumentException("Unknown language in context collection command")
    // Takes the first strategy whose name matches exactly. Because common strategies come first in
    // each list, a common strategy shadows a language-specific or independent one with the same
    // name.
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
 * Does the same as the overload above, but returns the contexts as a sequence instead of writing a
 * file. It also gives defaults to the sorting and limit parameters, with contentLengthLimit
 * defaulting to -1 and filesNumberLimit to 10.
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

    // The sequence comes straight from ContextCollector, so any laziness it has carries through to
    // the caller.
    return ContextCollector(language, strategy).collectContexts(
        inputDirectory,
        splitsFile,
        sortContext,
        contentLengthLimit,
        filesNumberLimit
    )
}

/**
 * Blocks the calling thread through runBlocking until the index is written, so it is callable from
 * non-suspending code.
 */
fun buildIndex(
    language: Language,
    inputDirectory: Path,
    outputFile: Path
) {
    runBlocking {
        val roots = setOf(inputDirectory)
        // Traverses files under the single input directory through the read-only file system
        // provider. Entries are filtered by the top-level dot-ignore files found under that same
        // root.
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

        // Only Kotlin and Java are accepted. KotlinScript and every other language throw
        // IllegalArgumentException, and this check runs after the traversal expression above has
        // been evaluated.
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
