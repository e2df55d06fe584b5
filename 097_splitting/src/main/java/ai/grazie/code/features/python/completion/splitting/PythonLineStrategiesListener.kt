/*
 * Walks a parsed Python file as an ANTLR listener and collects cut points, each a begin offset and
 * an exclusive end offset in the source. When the file root is entered, it groups all tokens by
 * line, computes every line's bounds, stores them in fullFileBounds and adds cuts according to the
 * end strategy: to the end of the same line, to a randomly chosen later line end, or to the end of
 * the enclosing block. Entering a function, class, for, if, try, while or with statement repeats
 * this for that block's body at the body's indent level. Random-line cuts read fullFileBounds and
 * zeroIndentEndsRl, which only enterFile_input fills, so the root must be entered before any
 * nested block.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import kotlin.random.Random
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.Token

/**
 * beginStrategy picks where inside a line a cut starts, and randomLineStrategyIntervalMax caps how
 * many following lines a random end may be taken from. fastForwardNewlines decides whether the
 * following newline tokens are used when computing line and file ends.
 */
@Deprecated("Use PythonFastLineStrategiesListener instead")
internal class PythonLineStrategiesListener(
    private val tokenStream: CommonTokenStream,
    private val beginStrategy: SplittingStrategy,
    endStrategy: SplittingEndStrategy? = SplittingEndStrategy.All,
    private val fastForwardNewlines: Boolean,
    private val cutPointProcessing: CutPointProcessing,
    private val random: Random,
    private val randomLineStrategyIntervalMax: Int,
) : PythonParserBaseListener(), CutPointCollector {
    // a missing end strategy falls back to All
    private var endStrategy = endStrategy ?: SplittingEndStrategy.All
    /**
     * Set at the start of enterFile_input and read by getLevelBoundsAndInit for the last non-empty
     * line and by processZeroIndentLines for the file end offset.
     */
    private var lastNewlines: List<Token> = emptyList()

    //pairs of beginnings and ends of lines (beginning is inclusive, end is exclusive)
    private val fullFileBounds = mutableListOf<Pair<Int, Int>?>()
    /**
     * Random-line ends of top-level lines, filled by processZeroIndentLines and added to the
     * candidate ends of every random-line cut, including cuts inside nested blocks.
     */
    private var zeroIndentEndsRl = mutableListOf<Int>()
    /**
     * Accumulates across all enter callbacks and is never cleared.
     */
    override val cutPoints = mutableListOf<CutPoint>()

    override fun enterFile_input(ctx: PythonParser.File_inputContext?) {
        ctx ?: return

        // Must run before getLevelBoundsAndInit, which reads lastNewlines when it reaches the last
        // non-empty line.
        lastNewlines = getLastNewlines(tokenStream)

        /**
         * docstrings get assigned to several lines and are split into their new lines
         * so we don't have to deal with this type of structure
         * however fake assigned lines in multiline comments have to be reconstructed
         */
        val fullFileLines = processDocstringsAndComments(
            tokenStream.tokens
                // assigning all tokens to their lines by line number
                .groupBy { it.line }
                .values.toList()
        )
        // we need to get indices of non-empty lines for boundary functions
        val nonWhitespaceLines = fullFileLines.filter { line -> line.any { it.type !in whitespaceTokens } }
        // Passing allLines makes fullFileBounds get a null entry for each blank line, so its
        // positions follow line order; addCutsRandomLine relies on this when it drops entries by
        // line number.
        val (beginnings, ends, _) = getLevelBoundsAndInit(
            nonEmptyLines = nonWhitespaceLines,
            allLines = fullFileLines,
            level = null,
            initZeroIndentEndsRL = false,
            initFullFileBounds = true
        )

        // CurrentLine adds only line-end cuts, All adds top-level random-line and block cuts and
        // then line-end cuts, and RandomLine or Block add only the top-level cuts.
        when (endStrategy) {
            SplittingEndStrategy.CurrentLine -> {
                addCutsLineEnd(beginnings, ends, ctx)
            }

            SplittingEndStrategy.All -> {
                processZeroIndentLines(nonWhitespaceLines, ctx)
                addCutsLineEnd(beginnings, ends, ctx)
            }

            else -> {
                processZeroIndentLines(nonWhitespaceLines, ctx)
            }
        }
    }

    /**
     * Level 0 restricts begins and random-line ends to top-level lines; as a side effect
     * zeroIndentEndsRl is replaced.
     */
    private fun processZeroIndentLines(
        lines: List<List<FixedToken>>,
        ctx: ParserRuleContext
    ) {
        if (endStrategy == SplittingEndStrategy.CurrentLine) return

        // initZeroIndentEndsRL stores the third list in zeroIndentEndsRl before addCutsRandomLine
        // reads it below.
        val (zeroIndentBeginnings, _, zeroIndentEndsRL) = getLevelBoundsAndInit(
            nonEmptyLines = lines,
            allLines = null,
            level = 0,
            initZeroIndentEndsRL = true,
            initFullFileBounds = false
        )

        // Without fast-forward, the end is one past the stop index of the last lastNewlines token
        // that is not of type 98; with it, one past the last token in the stream. It is null when
        // the chosen list is empty.
        val lastNonWhitespaceTokenStopIndex = if (!fastForwardNewlines) {
            lastNewlines.dropLastWhile { it.type == 98 }.map { FixedToken(it) }
                .lastOrNull()?.stopIndex?.plus(1)
        } else {
            tokenStream.tokens.lastOrNull()?.stopIndex?.plus(1)
        }

        when (endStrategy) {
            SplittingEndStrategy.All -> {
                // firstLine 1 means no fullFileBounds entries are dropped, so ends are searched
                // from the start of the file.
                addCutsRandomLine(zeroIndentBeginnings, zeroIndentEndsRL, ctx, 1)
                // With no end offset, only the random-line cuts above are kept.
                if (lastNonWhitespaceTokenStopIndex == null) return
                addCutsBlockEnd(zeroIndentBeginnings, lastNonWhitespaceTokenStopIndex, ctx)
            }

            SplittingEndStrategy.RandomLine -> {
                addCutsRandomLine(zeroIndentBeginnings, zeroIndentEndsRL, ctx, 1)
            }

            SplittingEndStrategy.Block -> {
                // adding a cut to the end of file after the last valid token
                if (lastNonWhitespaceTokenStopIndex == null) return
                addCutsBlockEnd(zeroIndentBeginnings, lastNonWhitespaceTokenStopIndex, ctx)
            }

            else -> {}
        }
    }

    /**
     * For each begin, finds the first remaining line whose end lies past begin and takes a window
     * of up to randomLineStrategyIntervalMax lines after it. It keeps the line ends that also
     * appear in this block's, the ancestors' or the top-level random-line ends, and picks one
     * uniformly; begins without a candidate get no cut.
     */
    private fun addCutsRandomLine(
        beginnings: List<Int>,
        currentBlockEnds: List<Int>,
        ctx: ParserRuleContext,
        firstLine: Int?
    ) {
        val parentEnds: List<Int> = findParentsEndsRandomLine(ctx)
        val allEnds = (currentBlockEnds + parentEnds + zeroIndentEndsRl).toSet()

        // Without firstLine, the body start line is used; if that is also null, nothing is
        // dropped.
        val linesBefore = firstLine ?: getBodyStart(ctx, needsLine = true)?.line
        val linesToDrop = linesBefore?.minus(1) ?: 0
        val possibleFileBounds = fullFileBounds.drop(linesToDrop)

        for (begin in beginnings) {
            // The +1 starts the window at the line after the begin's own line. With bounds
            // (0,10),(11,20),(21,30) and begin 12, the match is index 1, so the window starts at
            // index 2; no match gives -1 and so index 0.
            val beginningLineIndex = possibleFileBounds.indexOfFirst { it != null && it.second > begin } + 1
            //slice from lineToStart to lineToStart + interval, remove its possibleEnd values (if not null) and convert to set
            val endLineIndex = (beginningLineIndex + randomLineStrategyIntervalMax).coerceAtMost(possibleFileBounds.size)
            val interval = possibleFileBounds.slice(beginningLineIndex until endLineIndex)
            val intervalEnds = interval.mapNotNull { it?.second }.toSet()
            //possible ends are ends in the interval and in the parents and in the same level
            val possibleEnds: List<Int> = allEnds.intersect(intervalEnds).toList()

            if (possibleEnds.size >= 1) {
                // nextInt with an IntRange includes both ends, so every candidate can be picked.
                val endIndex = random.nextInt(possibleEnds.indices)
                cutPoints.add(
                    createCutPoint(
                        begin,
                        possibleEnds[endIndex],
                        beginStrategy,
                        ctx,
                        tokenStream,
                        cutPointProcessing,
                        fastForwardNewlines,
                        SplittingEndStrategy.RandomLine
                    )
                )
            }
        }
    }

    /**
     * Every begin strictly before endIndex gets a cut ending at the same offset; begins at or past
     * it are skipped.
     */
    private fun addCutsBlockEnd(beginnings: List<Int>, endIndex: Int, ctx: ParserRuleContext) {
        beginnings.forEach { begin ->
            if (begin < endIndex)
                cutPoints.add(
                    createCutPoint(
                        begin,
                        endIndex,
                        beginStrategy,
                        ctx,
                        tokenStream,
                        cutPointProcessing,
                        fastForwardNewlines,
                        SplittingEndStrategy.Block
                    )
                )
        }
    }

    /**
     * Both lists come from one getLevelBoundsAndInit call that adds to them together, so zip pairs
     * each begin with its own line's end.
     */
    private fun addCutsLineEnd(beginnings: List<Int>, ends: List<Int>, ctx: ParserRuleContext) {
        beginnings.zip(ends).forEach { (begin, end) ->
            if (begin < end)
                cutPoints.add(
                    createCutPoint(
                        begin,
                        end,
                        beginStrategy,
                        ctx,
                        tokenStream,
                        cutPointProcessing,
                        fastForwardNewlines,
                        SplittingEndStrategy.CurrentLine
                    )
                )
        }
    }

    /**
     * All these block callbacks go to processBlockBody; nested blocks get their own cuts when the
     * walker enters them.
     */
    override fun enterFuncdef(ctx: PythonParser.FuncdefContext?) {
        ctx ?: return
        processBlockBody(ctx)
    }

    override fun enterClassdef(ctx: PythonParser.ClassdefContext?) {
        ctx ?: return
        processBlockBody(ctx)
    }

    override fun enterFor_stmt(ctx: PythonParser.For_stmtContext?) {
        ctx ?: return
        processBlockBody(ctx)
    }

    override fun enterIf_stmt(ctx: PythonParser.If_stmtContext?) {
        ctx ?: return
        processBlockBody(ctx)
    }

    override fun enterTry_stmt(ctx: PythonParser.Try_stmtContext?) {
        ctx ?: return
        processBlockBody(ctx)
    }

    override fun enterWhile_stmt(ctx: PythonParser.While_stmtContext?) {
        ctx ?: return
        processBlockBody(ctx)
    }

    override fun enterWith_stmt(ctx: PythonParser.With_stmtContext?) {
        ctx ?: return
        processBlockBody(ctx)
    }


    /**
     * For each line, trims whitespace tokens, computes the line end through getEndOfLine and, if
     * the line passes levelFilter, picks a begin by beginStrategy. It returns begins, matching
     * ends, and the ends after which the next non-empty line passes levelFilter, optionally
     * writing fullFileBounds or zeroIndentEndsRl.
     */
    private fun getLevelBoundsAndInit(
        nonEmptyLines: List<List<FixedToken>>,
        //two purpose - to get non-empty lines and to init pairs for full files
        allLines: List<List<FixedToken>>? = null,
        level: Int? = null,
        initZeroIndentEndsRL: Boolean = false,
        initFullFileBounds: Boolean = false
    ): Triple<List<Int>, List<Int>, List<Int>> {
        val beginnings = mutableListOf<Int>()
        val ends = mutableListOf<Int>()
        val endsRL = mutableListOf<Int>() // ends for the RandomLine end strategy
        // Tracks the current line's position in nonEmptyLines, so nextLine is the following
        // non-empty line even while iterating allLines, whose non-empty lines appear in the same
        // order.
        var nonEmptyLinesIndex = 0
        (allLines ?: nonEmptyLines).forEach { line ->
            val cleanBeginningLine = line.dropWhile { it.type in whitespaceTokens }
            val cleanAllLine = cleanBeginningLine.dropLastWhile { it.type in whitespaceTokens }
            if (cleanAllLine.isEmpty()) {
                if (initFullFileBounds) fullFileBounds.add(null)
                return@forEach
            }
            // For the last non-empty line, the next line is the trailing run of type-98 tokens in
            // lastNewlines.
            val nextLine = when (nonEmptyLinesIndex) {
                nonEmptyLines.size - 1 -> lastNewlines.takeLastWhile { it.type == 98 }.map { FixedToken(it) }
                else -> nonEmptyLines[++nonEmptyLinesIndex]
            }
            val auxiliaryTokenLine = if (fastForwardNewlines) nextLine else null
            // A line whose end cannot be found is skipped entirely: no bound, begin or random-line
            // end.
            val lineBounds = getEndOfLine(
                expanded = cleanBeginningLine,
                auxiliaryLine = auxiliaryTokenLine
            ) ?: return@forEach
            // The +1 makes the end exclusive, matching the fullFileBounds convention.
            val possibleEnd = lineBounds.second + 1
            if (cleanBeginningLine.isNotEmpty() && levelFilter(cleanBeginningLine, level)) {
                // Other begin strategies give null, so the line gets no begin, end or bound.
                val possibleBegin = when (beginStrategy) {
                    SplittingStrategy.LineBeginning -> getBeginningOfLine(cleanAllLine)
                    SplittingStrategy.MiddleOfLine -> getRandomMiddleOfLine(cleanAllLine, random)
                    SplittingStrategy.MiddleOfToken -> getRandomMiddleOfProgrammingToken(cleanAllLine, random)
                    else -> null
                }
                if (possibleBegin != null) {
                    beginnings.add(possibleBegin)
                    ends.add(possibleEnd)

                    if (initFullFileBounds) fullFileBounds.add((Pair(possibleBegin, possibleEnd)))
                }
            }
            // random line ends are only collected for the RandomLine and All end strategies
            if (endStrategy != SplittingEndStrategy.RandomLine && endStrategy != SplittingEndStrategy.All) return@forEach
            val cleanNextLine = nextLine.dropWhile { it.type in whitespaceTokens }
            // if the next line is the same level or between adjacent lines
            if (levelFilter(cleanNextLine, level)) {
                endsRL.add(possibleEnd)
            }
        }
        // Replaces the shared list instead of appending to it.
        if (initZeroIndentEndsRL) zeroIndentEndsRl = endsRL
        return Triple(beginnings, ends, endsRL)
    }

    /**
     * When getBlockInfo returns null, the block adds no cuts.
     */
    private fun processBlockBody(ctx: ParserRuleContext) {
        if (endStrategy == SplittingEndStrategy.CurrentLine) return
        val blockInfo = getBlockInfo(
            ctx = ctx,
            tokenStream = tokenStream,
            fastForwardNewlines = fastForwardNewlines
        ) ?: return
        val (beginnings, _, endsRL) = getLevelBoundsAndInit(
            nonEmptyLines = blockInfo.blockLines,
            allLines = null,
            level = blockInfo.level,
            initZeroIndentEndsRL = false,
            initFullFileBounds = false
        )
        when (endStrategy) {
            SplittingEndStrategy.All -> {
                addCutsBlockEnd(beginnings, blockInfo.bodyEndIndex, ctx)
                // Passing the body start line makes addCutsRandomLine skip the fullFileBounds
                // entries before the body.
                addCutsRandomLine(beginnings, endsRL, ctx, blockInfo.bodyStartToken.line)
            }

            SplittingEndStrategy.RandomLine -> {
                addCutsRandomLine(beginnings, endsRL, ctx, blockInfo.bodyStartToken.line)
            }

            SplittingEndStrategy.Block -> {
                addCutsBlockEnd(beginnings, blockInfo.bodyEndIndex, ctx)
            }

            else -> {}
        }
    }

    /**
     * Walks up from the parent of ctx, or from ctx itself if the parent is not a rule context, and
     * stops before the file root, whose ends come from zeroIndentEndsRl. Ancestors that
     * getBlockInfo does not resolve are dropped, so only enclosing blocks add their random-line
     * ends.
     */
    private fun findParentsEndsRandomLine(ctx: ParserRuleContext): List<Int> =
        generateSequence(ctx.parent as? ParserRuleContext ?: ctx) {
            it.parent as? ParserRuleContext
        }
            .takeWhile { it !is PythonParser.File_inputContext }
            .mapNotNull { parent ->
                getBlockInfo(ctx = parent, tokenStream = tokenStream, fastForwardNewlines = fastForwardNewlines)?.let { blockInfo ->
                    getLevelBoundsAndInit(
                        nonEmptyLines = blockInfo.blockLines,
                        allLines = null,
                        level = blockInfo.level,
                        initZeroIndentEndsRL = false,
                        initFullFileBounds = false
                    ).third
                }
            }
            .flatten()
            .toList()
}
