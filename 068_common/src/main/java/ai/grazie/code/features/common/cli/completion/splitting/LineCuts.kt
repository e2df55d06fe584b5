package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.DataHolder
import kotlin.random.Random

/**
 * The cut points that start at [start], one for each end that [endStrategy] allows: [start] itself (an empty middle),
 * the end of the line, the end of the block ([blockEnd]) and the end of a random line of the next
 * [randomLineStrategyIntervalMax] ones that lies in the same block and scope ([sameBlock]). The suffix of a cut
 * starts in a nested scope where [suffixInChildScope] tells so.
 */
fun lineCuts(
    text: String,
    start: Int,
    type: SplittingStrategy,
    random: Random,
    fastForwardNewlines: Boolean,
    endStrategy: SplittingEndStrategy,
    randomLineStrategyIntervalMax: Int,
    blockEnd: (Int) -> Int?,
    sameBlock: (Int, Int) -> Boolean,
    suffixInChildScope: (CutPoint) -> Boolean,
): List<CutPoint> {
    fun wanted(strategy: SplittingEndStrategy) = endStrategy == strategy || endStrategy == SplittingEndStrategy.All
    val ends = buildList {
        if (wanted(SplittingEndStrategy.Immediate)) add(SplittingEndStrategy.Immediate to start)
        if (wanted(SplittingEndStrategy.CurrentLine)) {
            add(SplittingEndStrategy.CurrentLine to advanceThroughLineBreaksIfEnabled(lineEnd(text, start), text, fastForwardNewlines))
        }
        if (wanted(SplittingEndStrategy.Block)) blockEnd(start)?.let { add(SplittingEndStrategy.Block to it) }
        if (wanted(SplittingEndStrategy.RandomLine)) {
            generateSequence(lineEnd(text, start)) { end -> if (end < text.length) lineEnd(text, end + 1) else null }
                .drop(1)
                .take(randomLineStrategyIntervalMax - 1)
                .filter { text.substring(start, it).isNotBlank() && sameBlock(start, it) }
                .toList()
                .singleOrRandom(random)
                ?.let { add(SplittingEndStrategy.RandomLine to advanceThroughLineBreaksIfEnabled(it, text, fastForwardNewlines)) }
        }
    }
    return ends.filter { (_, end) -> end >= start }.map { (strategy, end) ->
        val properties = mapOf<DataHolder.Key<*>, Any>(
            SPLITTING_END_STRATEGY_KEY to strategy,
            SINGLE_LINE_CUT_KEY to onTheSameLine(start, advanceBackThroughLineBreaks(end, text).coerceAtLeast(start), text),
        )
        val cut = CutPoint(start, end, type, properties = properties)
        cut.copy(properties = properties + (SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY to suffixInChildScope(cut)))
    }
}

/** The offset where the line holding [offset] ends, before its line break. */
fun lineEnd(text: String, offset: Int): Int =
    (offset until text.length).firstOrNull { text[it] == '\n' || text[it] == '\r' } ?: text.length
