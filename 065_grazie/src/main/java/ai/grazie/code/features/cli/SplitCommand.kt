/*
 * Defines the "split" command for one language. It parses an input directory, an output file,
 * strategy choices and numeric limits, packs them into a SplittingConfiguration, and hands that
 * configuration, with the language, to split. The selectable strategies are looked up for the
 * language when the command object is built, so the allowed values and help text of the strategy
 * option differ per language. Option values are read only inside run, after Clikt has parsed the
 * arguments.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.check
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.boolean
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import java.nio.file.Path

class SplitCommand(private val language: Language) : CliktCommand(
    name = "split",
    help = "Run splitting"
) {
    private val inputDirectory: Path by option("-i", "--input-directory", help = "Input directory").path(mustExist = true, canBeFile = false).required()
    private val outputFile: Path by option("-o", "--output-file", help = "Output file").path(canBeDir = false).required()

    /**
     * This must stay above the strategy option, because that option's help tags and choice list
     * read this map while the object is being constructed. getValue throws if the language has no
     * entry, and strategies that share an id collapse to the last one.
     */
    private val availableStrategies: Map<String, SplittingStrategy> = splittingStrategies.getValue(language).associateBy { it.id }
    private val strategy: List<String> by option(
        "-s",
        "--strategy",
        help = "Splitting strategy",
        helpTags = availableStrategies.mapValues { it.value.description }
    ).choice(*availableStrategies.keys.toTypedArray(), ignoreCase = true).multiple()

    private val splitsPerFile: Int by option("-n", "--splits-per-file", help = "Number of splits per file").int().default(10)

    private val seed: Int? by option("-r", "--seed", help = "Random seed").int()

    /**
     * The default is Int.MAX_VALUE, so no limit applies unless one is given. Zero and negative
     * values are rejected at parse time.
     */
    private val fileLimit: Int by option("-l", "--file-limit", help = "Default file limit")
        .int().default(Int.MAX_VALUE)
        .check("must be >= 1") { it >= 1 }

    private val fastForwardNewLines: Boolean
            by option("-ff", "--fast-forward-new-lines", help = "Include trailing newlines to the middle")
            .boolean()
            .default(false)

    override fun run() {
        // No strategy given on the command line means all strategies for the language
        val usingStrategies = (if (strategy.isNotEmpty()) strategy else availableStrategies.keys).map { availableStrategies.getValue(it) }
        // An unknown language widens the language set to Any, rather than producing a set that
        // holds only unknown.
        val configuration = SplittingConfiguration(
            languageSet = if (language == Language.unknown) LanguageSet.Any else LanguageSet.of(language),
            inputDirectory = inputDirectory,
            outputFile = outputFile,
            strategies = usingStrategies,
            splitsPerFile = splitsPerFile,
            fileLimit = fileLimit,
            seed = seed,
            fastForwardNewLines = fastForwardNewLines
        )
        split(language, configuration)
    }
}
