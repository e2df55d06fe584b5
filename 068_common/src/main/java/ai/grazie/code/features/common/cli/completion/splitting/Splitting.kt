/*
 * Picks source files, reduces and orders cut points, splits text into line ranges, and writes
 * splits out. selectFilesForSplitting keeps the walked files whose detected language is in the set
 * and samples up to fileLimit of them. selectCuts and sortCuts then shrink a file's cut points to
 * unique regions, optionally sampled, and order them by position. writeSplits streams every split
 * as one JSON line.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.text.TextRange
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.bufferedWriter
import kotlin.io.path.createParentDirectories
import kotlin.io.path.walk
import kotlin.random.Random
import kotlin.sequences.Sequence
import kotlinx.coroutines.runBlocking

/**
 * shuffled() uses [random], the unseeded default Random when none is given, and buffers the whole filtered walk
 * first. So the language of every file is checked even when fileLimit is small.
 */
@OptIn(ExperimentalPathApi::class)
fun selectFilesForSplitting(
    inputDirectory: Path,
    languages: LanguageSet,
    fileLimit: Int,
    random: Random = Random,
): Sequence<Path> =
    inputDirectory.walk()
        .filter {
            // A file whose language is not detected gives null and is dropped; each path blocks
            // the thread until detection finishes.
            runBlocking { JVMLanguageProvider.language(it)?.let { language -> language in languages } == true }
        }
        .shuffled(random)
        .take(fileLimit)

fun writeSplits(
    inputDirectory: Path,
    outputFile: Path,
    splits: Sequence<Split>,
    language: Language = Language.Unknown,
) {
    // Truncates any existing output. Each split becomes one line.
    outputFile.toAbsolutePath().createParentDirectories().bufferedWriter().use { writer ->
        splits.forEach { cut ->
            writer.appendLine(cut.toJsonString(inputDirectory, language))
        }
    }
}

/**
 * A null seed falls back to the shared unseeded Random, so repeated runs can pick different cuts.
 */
fun selectCuts(cuts: List<CutPoint>, numberOfSplits: Int, seed: Int?): List<CutPoint> {
    val random = seed?.let { Random(it) } ?: Random
    return selectCuts(cuts, numberOfSplits, random)
}

fun selectCuts(cuts: List<CutPoint>, numberOfSplits: Int, random: Random): List<CutPoint> {
    // CutPoint equality uses only start and end, so cuts on the same region with other types
    // collapse into the first one.
    val uniqueRegions = cuts.distinct()
    return when {
        // A negative count keeps every region; e.g. [0,5),[0,5),[3,9) with count 2 leaves two
        // unique regions, which are returned unshuffled in input order.
        numberOfSplits < 0 || uniqueRegions.size <= numberOfSplits -> uniqueRegions
        else -> uniqueRegions.asSequence().shuffled(random).take(numberOfSplits).toList()
    }
}

/**
 * sortedWith is stable, so regions with equal start and end keep their input order.
 */
fun sortCuts(cuts: List<CutPoint>): List<CutPoint> =
    cuts.sortedWith(compareBy({ it.start }, { it.end }))

/**
 * A sequence of text ranges for each line.
 */
fun String.lineRanges(includeLineSeparators: Boolean): Sequence<TextRange> = sequence {
    var start = 0
    var current = 0
    while (current < length) {
        // For "a\r\nb", keeping separators yields [0,3) and [3,4); dropping them yields [0,1) and
        // [3,4), because the range is yielded before the separator is skipped.
        when (this@lineRanges[current]) {
            '\n', '\r' -> {
                if (includeLineSeparators) {
                    current = indexOfNextLine(current)
                    yield(TextRange(start = start, end = current))
                } else {
                    yield(TextRange(start = start, end = current))
                    current = indexOfNextLine(current)
                }
                start = current
            }

            else -> current++
        }
    }
    val range = TextRange(start = start, end = current)
    if (range.isNotEmpty()) yield(range)
}

private fun String.indexOfNextLine(start: Int): Int {
    return when {
        // "\r\n" counts as one break. The last branch leaves start unchanged, but callers pass
        // only separator positions, so the loop always advances.
        getOrNull(start) == '\n' -> start + 1
        getOrNull(start) == '\r' -> when {
            getOrNull(start + 1) == '\n' -> start + 2
            else -> start + 1
        }
        else -> start
    }
}
