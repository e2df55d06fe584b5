package ai.grazie.code.features.cli

import ai.grazie.DataHolder
import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SINGLE_LINE_CUT_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SPLITTING_END_STRATEGY_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.advanceThroughLineBreaksIfEnabled
import ai.grazie.code.features.common.cli.completion.splitting.lineCuts
import ai.grazie.code.features.common.cli.completion.splitting.lineRanges
import ai.grazie.code.features.common.cli.completion.splitting.onTheSameLine
import ai.grazie.code.features.common.cli.completion.splitting.onlyNonAlphanumericSymbolsInTheFirstLine
import ai.grazie.code.features.common.cli.completion.splitting.onlyOneSymbolInTheFirstLine

/**
 * Cut points of a text in any language, its blocks told by indentation alone: a block is a line and the lines after
 * it that are indented deeper. A line starts a cut at its first token ([SplittingStrategy.LineBeginning]), at a random
 * later token ([SplittingStrategy.MiddleOfLine]) or inside a random token ([SplittingStrategy.MiddleOfToken]); the
 * lines indented under a line make a [SplittingStrategy.BlockBeginning] cut.
 */
internal class IndentBasedCutPointCollector(private val text: String, private val configuration: SplittingConfiguration.File) {
    private class Line(val start: Int, val end: Int, val indent: Int)

    private val lines = text.lineRanges(false)
        .map { range -> Line(range.start, range.end, text.substring(range.start, range.end).takeWhile { it == ' ' || it == '\t' }.length) }
        .filter { it.indent < it.end - it.start }
        .toList()

    fun processText(): List<CutPoint> {
        val random = configuration.random
        return lines.indices.flatMap { index ->
            configuration.strategies.flatMap { strategy ->
                if (strategy == SplittingStrategy.BlockBeginning) listOfNotNull(blockCut(index))
                else start(lines[index], strategy)?.let { lineCuts(it, strategy) }.orEmpty()
            }
        }
            .filter { it[SPLITTING_END_STRATEGY_KEY] != SplittingEndStrategy.Immediate || random.nextDouble() < configuration.emptyMiddleProbability }
            .filter { it[SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY] != true || random.nextDouble() < configuration.hangingMiddleProbability }
            .filterNot { text.onlyOneSymbolInTheFirstLine(it) || text.onlyNonAlphanumericSymbolsInTheFirstLine(it) }
    }

    private fun start(line: Line, strategy: SplittingStrategy): Int? {
        val first = line.start + line.indent
        val random = configuration.random
        return when (strategy) {
            SplittingStrategy.LineBeginning -> first
            SplittingStrategy.MiddleOfLine -> (first + 1 until line.end)
                .filter { !text[it].isWhitespace() && (text[it - 1].isWhitespace() || text[it].isLetterOrDigit() != text[it - 1].isLetterOrDigit()) }
                .randomOrNull(random)
            SplittingStrategy.MiddleOfToken -> (first + 1 until line.end)
                .filter { text[it].isLetterOrDigit() && text[it - 1].isLetterOrDigit() }
                .randomOrNull(random)
            else -> null
        }
    }

    private fun lineCuts(start: Int, strategy: SplittingStrategy): List<CutPoint> = lineCuts(
        text, start, strategy, configuration.random, configuration.fastForwardNewlines, configuration.endStrategy,
        configuration.randomLineStrategyIntervalMax,
        blockEnd = { blockEnd(lineIndex(it)) },
        sameBlock = { a, b -> sameBlock(lineIndex(a), lineIndex(b)) },
        suffixInChildScope = { cut -> lines.firstOrNull { it.start >= cut.end }?.let { it.indent > lines[lineIndex(cut.start)].indent } == true },
    )

    /** The body of the line at [index]: the lines after it that are indented deeper, from their first token to their last. */
    private fun blockCut(index: Int): CutPoint? {
        val body = lines.drop(index + 1).takeWhile { it.indent > lines[index].indent }
        if (body.isEmpty()) return null
        val start = body.first().start + body.first().indent
        val end = advanceThroughLineBreaksIfEnabled(body.last().end, text, configuration.fastForwardNewlines)
        val properties = mapOf<DataHolder.Key<*>, Any>(
            SPLITTING_END_STRATEGY_KEY to SplittingEndStrategy.Block,
            SINGLE_LINE_CUT_KEY to onTheSameLine(start, body.last().end, text),
            SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY to false,
        )
        return CutPoint(start, end, SplittingStrategy.BlockBeginning, properties = properties)
    }

    /** The end of the block of the line at [index]: the end of its last line indented at least as deep. */
    private fun blockEnd(index: Int): Int {
        val last = lines.drop(index).takeWhile { it.indent >= lines[index].indent }.last()
        return advanceThroughLineBreaksIfEnabled(last.end, text, configuration.fastForwardNewlines)
    }

    /** Whether the line at [to] lies in the block of the line at [from]. */
    private fun sameBlock(from: Int, to: Int): Boolean = lines.subList(from, to + 1).all { it.indent >= lines[from].indent }

    /** The index of the non-blank line that holds [offset], or of the last one before it. */
    private fun lineIndex(offset: Int): Int = (lines.indexOfLast { it.start <= offset }).coerceAtLeast(0)
}
