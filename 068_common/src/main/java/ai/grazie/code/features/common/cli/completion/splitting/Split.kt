package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.DataHolder
import ai.grazie.code.files.model.LanguageSet
import java.nio.file.Path
import kotlin.io.path.readLines
import kotlin.random.Random
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * A completion sample cut from the file at [path]: the [parts] around the middle to predict, how its start was
 * chosen ([type], a [SplittingStrategy] id) and how its end ([endType]).
 */
data class Split(
    val path: Path,
    val type: String,
    val endType: SplittingEndStrategy?,
    val parts: Parts,
    val postprocessing: String? = null,
) {
    data class Parts(val prefix: String, val middle: String, val suffix: String)
}

/** Where the middle of a split ends. */
@Serializable
enum class SplittingEndStrategy {
    /** At its start: the middle is empty. */
    Immediate,
    /** At the end of the line where it starts. */
    CurrentLine,
    /** At the end of the block where it starts. */
    Block,
    /** At the end of a random later line of the block. */
    RandomLine,
    /** Any of the others. */
    All,
}

/** A split as one line of a splits file; [path] is relative to the project root. */
@Serializable
data class SplitJson(
    val path: String,
    val prefix: String,
    val middle: String,
    val suffix: String,
    @SerialName("code-engine") val codeEngine: CodeEngineSplitPayloadJson,
)

@Serializable
data class CodeEngineSplitPayloadJson(
    val type: String,
    @SerialName("end-type") val endType: SplittingEndStrategy? = null,
    val language: String,
    @SerialName("ce-version") val version: String,
    val postprocessing: String? = null,
)

/** The format of the splits files: nulls left out. */
fun JsonBuilder.toJsonStringBasicFormat() {
    explicitNulls = false
    ignoreUnknownKeys = true
}

private val splitsFormat = Json { toJsonStringBasicFormat() }

/** The splits of a splits file, each path resolved against [root]. */
fun readSplits(root: Path, splitsFile: Path): List<Split> =
    splitsFile.readLines().filter { it.isNotBlank() }.map { splitsFormat.decodeFromString<SplitJson>(it).toInternalObject(root) }

/** Cuts a text into completion samples. */
interface TextSplitter {
    /** Every cut point of [text] for the strategies of [configuration]. */
    fun createAllCuts(text: String, configuration: SplittingConfiguration.File): List<CutPoint>
}

/** How the splits of a project are made. */
data class SplittingConfiguration(
    val languageSet: LanguageSet,
    val inputDirectory: Path,
    val outputFile: Path,
    val strategies: List<SplittingStrategy>,
    val splitsPerFile: Int,
    val fileLimit: Int,
    val seed: Int?,
    val fastForwardNewLines: Boolean,
) {
    /**
     * How one file is cut. [emptyMiddleProbability] keeps a cut with an empty middle, [hangingMiddleProbability] a
     * one-line middle whose suffix starts in a nested scope; a line holding one of [privateDataMarkers] may hold a
     * syntax error.
     */
    data class File(
        val strategies: List<SplittingStrategy>,
        val random: Random,
        val fastForwardNewlines: Boolean,
        val endStrategy: SplittingEndStrategy = SplittingEndStrategy.All,
        val randomLineStrategyIntervalMax: Int = 10,
        val emptyMiddleProbability: Double = 0.1,
        val hangingMiddleProbability: Double = 0.1,
        val privateDataMarkers: Set<String> = emptySet(),
    )

    fun forFile(random: Random): File = File(strategies, random, fastForwardNewLines)
}

/** The [SplittingEndStrategy] that ended a cut. */
val SPLITTING_END_STRATEGY_KEY: DataHolder.Key<SplittingEndStrategy> = DataHolder.Key()

/** Whether a cut's middle lies on one line. */
val SINGLE_LINE_CUT_KEY: DataHolder.Key<Boolean> = DataHolder.Key()

/** Whether the suffix of a cut starts in a scope nested in the one where the middle starts. */
val SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY: DataHolder.Key<Boolean> = DataHolder.Key()

/** The offset before the line breaks that precede [offset]. */
fun advanceBackThroughLineBreaks(offset: Int, text: String): Int {
    var i = offset
    while (i > 0 && (text[i - 1] == '\n' || text[i - 1] == '\r')) i--
    return i
}

/** The offset after the line breaks that follow [offset], when [enabled]. */
fun advanceThroughLineBreaksIfEnabled(offset: Int, text: String, enabled: Boolean): Int {
    if (!enabled) return offset
    var i = offset
    while (i < text.length && (text[i] == '\n' || text[i] == '\r')) i++
    return i
}

/** Whether [start] and [end] lie on the same line of [text]. */
fun onTheSameLine(start: Int, end: Int, text: String): Boolean =
    text.subSequence(minOf(start, end), maxOf(start, end)).none { it == '\n' || it == '\r' }

/** The element when there is one, a random one when there are several, null when there is none. */
fun <T> List<T>.singleOrRandom(random: Random): T? = if (size <= 1) singleOrNull() else random(random)

/** Whether the first line of the cut's middle holds a single non-white-space character. */
fun String.onlyOneSymbolInTheFirstLine(cut: CutPoint): Boolean = firstMiddleLine(cut).count { !it.isWhitespace() } == 1

/** Whether the first line of the cut's middle holds symbols, but no letter or digit. */
fun String.onlyNonAlphanumericSymbolsInTheFirstLine(cut: CutPoint): Boolean =
    firstMiddleLine(cut).let { line -> line.any { !it.isWhitespace() } && line.none { it.isLetterOrDigit() } }

private fun String.firstMiddleLine(cut: CutPoint): String = substring(cut.start, cut.end).lineSequence().first()

/** The elements until the thread is interrupted. */
fun <T> Sequence<T>.takeUntilInterruption(): Sequence<T> = takeWhile { !Thread.currentThread().isInterrupted }
