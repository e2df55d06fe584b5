/*
 * Defines the "process-splits" command. The user picks one split-processing strategy for the
 * language by id, plus a fraction and a seed, and these are passed with the input and output
 * directories to processSplits. The strategy choices come from the keys of the language's entry in
 * splitProcessingStrategies and are read when the command object is built.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessingStrategy
import ai.grazie.code.files.model.Language
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.check
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.double
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import java.nio.file.Path

class SplitProcessingCommand(private val language: Language) : CliktCommand(
    name = "process-splits",
    help = "Process splits"
) {
    private val inputDirectory: Path by option("-i", "--input-directory", help = "Input directory with split files").path(mustExist = true, canBeFile = false).required()
    private val outputDirectory: Path by option("-o", "--output-directory", help = "Directory to save processed files").path(canBeFile = false).required()

    /**
     * The keys of the per-language map are the strategy objects themselves, re-indexed here by id.
     * This is declared before strategyName because that option's choices read this map.
     */
    private val availableStrategies: Map<String, SplitProcessingStrategy> = splitProcessingStrategies.getValue(language).keys.associateBy { it.id }
    private val strategyName: String by option(
        "-s",
        "--strategy",
        help = "Processing strategy",
        helpTags = availableStrategies.mapValues { it.value.description }
    ).choice(*availableStrategies.keys.toTypedArray(), ignoreCase = true).required()

    /**
     * Both bounds are inclusive, so 0.0 and 1.0 pass the check while 1.5 fails at parse time.
     */
    private val fraction: Double by option("-f", "--fraction", help = "Fraction of splits for processing")
        .double().default(1.0)
        .check("must be between 0.0 and 1.0") { it in 0.0..1.0 }

    private val seed: Int by option("-r", "--seed", help = "Random seed").int().default(0)

    override fun run() {
        // If the chosen name has no entry in the map, run returns without processing anything.
        val strategy = availableStrategies[strategyName] ?: return

        processSplits(language, inputDirectory, outputDirectory, strategy, fraction, seed)
    }
}
