/*
 * Defines the "context" Clikt subcommand, which gathers options for collecting contexts in one
 * language and passes them all to collectContexts. The strategy choices are built from
 * contextCollectionStrategies for that language and keyed by strategy name, with each description
 * shown as a help tag. The input directory, output file, strategy and splits file are required,
 * the limits and the sort flag have defaults, and the two mock-data and index paths may be left
 * out.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.files.model.Language

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.boolean
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path

import kotlinx.coroutines.runBlocking

class ContextCommand(private val language: Language) : CliktCommand(help = "Collect contexts", name = "context") {
    private val inputDirectory by option("-i", "--input-directory", help = "Input directory")
        .path(mustExist = true, canBeFile = false)
        .required()
    private val outputFile by option("-o", "--output-file", help = "Output file")
        .path(canBeDir = false)
        .required()
    /**
     * getValue throws when the language has no entry in contextCollectionStrategies, and this runs
     * while the command is being built, before any option is parsed; with associateBy, a later
     * strategy with the same name replaces an earlier one.
     */
    private val availableStrategies = contextCollectionStrategies.getValue(language)
        .associateBy { it.name }
    /**
     * The choice check accepts only the known strategy names, and collectContexts receives that
     * name as a string, not the strategy object.
     */
    private val strategy by option(
        "-s",
        "--strategy",
        help = "Context collection strategy",
        helpTags = availableStrategies.mapValues { (_, v) -> v.description }
    ).choice(*availableStrategies.keys.toTypedArray())
        .required()
    private val splitsFile by option("-f", "--splits-file", help = "File with splits")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)
        .required()
    private val sortContext by option("-S", "--sort-context", help = "Sort contexts")
        .boolean()
        .default(false)
    /**
     * Defaults to -1, which by the help text means the combined content length is not limited.
     */
    private val contentLengthLimit by option(
        "--content-length-limit",
        help = ("Sum of contexts' content lengths will be less than the provided value. " +
                "Any negative value means no limit.")
    ).int()
        .default(-1)
    private val filesNumberLimit by option("--max-files", help = "Max number of files in context")
        .int()
        .default(10)
    /**
     * This option has no default and is not required, so it is null when omitted, as is the index
     * file below.
     */
    private val editorActivityMockDataDir by option("--editor-activity-dir", help = "Editor Activity mock data directory")
        .path(mustExist = true, canBeFile = false)
    private val prebuiltIndexFile by option("--index-file", help = "Prebuilt index to speed up context collection")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)

    /**
     * runBlocking blocks the command thread until collectContexts returns; configurations is
     * always passed as an empty map.
     */
    override fun run(): Unit = runBlocking {
        collectContexts(
            language = language,
            inputDirectory = inputDirectory,
            outputFile = outputFile,
            strategyName = strategy,
            splitsFile = splitsFile,
            sortContext = sortContext,
            contentLengthLimit = contentLengthLimit,
            filesNumberLimit = filesNumberLimit,
            editorActivityMockDataDir = editorActivityMockDataDir,
            prebuiltIndex = prebuiltIndexFile,
            configurations = emptyMap()
        )
    }
}
