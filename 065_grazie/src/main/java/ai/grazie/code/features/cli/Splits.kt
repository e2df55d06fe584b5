package ai.grazie.code.features.cli

import ai.grazie.code.features.common.cli.completion.splitting.SPLITTING_END_STRATEGY_KEY
import ai.grazie.code.features.common.cli.completion.splitting.Split
import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.TextSplitter
import ai.grazie.code.features.common.cli.completion.splitting.defaultSplittingStrategies
import ai.grazie.code.features.common.cli.completion.splitting.selectCuts
import ai.grazie.code.features.common.cli.completion.splitting.selectFilesForSplitting
import ai.grazie.code.features.common.cli.completion.splitting.sortCuts
import ai.grazie.code.features.common.cli.completion.splitting.writeSplits
import ai.grazie.code.features.common.cli.completion.splitting.readSplits
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessor
import ai.grazie.code.features.common.cli.completion.splitting.processing.processSplits
import ai.grazie.code.features.common.cli.completion.splitting.processing.selectSplitFiles
import ai.grazie.code.features.python.cli.completion.splitting.pythonSplitProcessingStrategies
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.kotlin.cli.completion.splitting.KotlinSplitter
import ai.grazie.code.files.model.Language
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.random.Random
import kotlinx.coroutines.runBlocking

/** The splitting strategies that each language's split command offers. */
val splittingStrategies: Map<Language, List<SplittingStrategy>> =
    (Language.registeredLanguages() + Language.Unknown).associateWith { defaultSplittingStrategies().toList() }

/**
 * The context collection strategies of each language, for the names and descriptions that the commands offer; they
 * are built for the working directory, and a command builds its own for the project it is given.
 */
val contextCollectionStrategies: Map<Language, List<LegacyContextCollectionStrategy<Path>>> by lazy {
    runBlocking { getContextCollectionStrategies(Path.of("").toAbsolutePath(), prebuiltIndex = null, configurations = emptyMap()) }
}

/** The splitter of each language; other languages are split by indentation. */
private val textSplitters: Map<Language, TextSplitter> = mapOf(
    Language.Kotlin to KotlinSplitter,
    Language.KotlinScript to KotlinSplitter,
)

/**
 * Cuts the files of the configured languages under the input directory into splits and writes them to the output
 * file: at most [SplittingConfiguration.splitsPerFile] splits of each of at most [SplittingConfiguration.fileLimit]
 * files, chosen at random (by the seed, when given). A file that its splitter refuses is left out.
 */
fun split(language: Language, configuration: SplittingConfiguration) {
    val random = configuration.seed?.let { Random(it) } ?: Random
    val splitter = textSplitters[language] ?: IndentBasedSplitter
    val files = selectFilesForSplitting(configuration.inputDirectory, configuration.languageSet, configuration.fileLimit, random)
    val splits = files.flatMap { file ->
        val text = file.readText()
        val cuts = try {
            splitter.createAllCuts(text, configuration.forFile(random))
        } catch (e: IllegalArgumentException) {
            System.err.println("Skipping $file: ${e.message}")
            emptyList()
        }
        sortCuts(selectCuts(cuts, configuration.splitsPerFile, random)).map { cut ->
            val parts = Split.Parts(text.substring(0, cut.start), text.substring(cut.start, cut.end), text.substring(cut.end))
            Split(file, cut.type.id, cut[SPLITTING_END_STRATEGY_KEY], parts, cut.postprocessing)
        }
    }
    writeSplits(configuration.inputDirectory, configuration.outputFile, splits, language)
}

/** The split processing strategies that each language's process-splits command offers. */
val splitProcessingStrategies: Map<Language, Map<SplitProcessingStrategy, SplitProcessor>> =
    mapOf(Language.Python to pythonSplitProcessingStrategies())

/**
 * Processes the splits of each split file under the input directory by the strategy and writes them to the same
 * relative path under the output directory.
 */
fun processSplits(
    language: Language,
    inputDirectory: Path,
    outputDirectory: Path,
    strategy: SplitProcessingStrategy,
    fraction: Double,
    seed: Int,
) {
    val splitProcessor = splitProcessingStrategies.getValue(language).getValue(strategy)
    println("Split processing for $language with strategy ${strategy.id} and fraction $fraction. Results are saved to $outputDirectory")
    selectSplitFiles(inputDirectory).forEach { file ->
        val splits = readSplits(inputDirectory, file)
        println("Processing ${splits.size} splits from $file with strategy ${strategy.id} and fraction $fraction")
        val processed = processSplits(splits.asSequence(), strategy, splitProcessor, fraction, seed)
        writeSplits(inputDirectory, outputDirectory.resolve(inputDirectory.relativize(file).toString()), processed, language)
    }
}
