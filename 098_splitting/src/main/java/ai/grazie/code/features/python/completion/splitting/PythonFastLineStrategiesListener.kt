/*
 * Generates cut points for Python code completion from an ANTLR parse of one file. On entering the
 * file it splits the token stream into processed lines and builds a whole-file block. While the
 * walk enters each function, class, for, if, try, while and with statement, it records that block
 * for every token in the block's body. When the file is exited, and so after every block has been
 * recorded, it draws start positions in random order. For each start it adds one or more end
 * positions, chosen by the end strategy, until splitsPerFile cut points exist.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.python.completion.PythonParser.ClassdefContext
import ai.grazie.code.features.python.completion.PythonParser.File_inputContext
import ai.grazie.code.features.python.completion.PythonParser.For_stmtContext
import ai.grazie.code.features.python.completion.PythonParser.FuncdefContext
import ai.grazie.code.features.python.completion.PythonParser.If_stmtContext
import ai.grazie.code.features.python.completion.PythonParser.Try_stmtContext
import ai.grazie.code.features.python.completion.PythonParser.While_stmtContext
import ai.grazie.code.features.python.completion.PythonParser.With_stmtContext
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.Token
import kotlin.random.Random

class PythonFastLineStrategiesListener(
    private val tokenStream: CommonTokenStream,
    private var endStrategy: SplittingEndStrategy = SplittingEndStrategy.All,
    private val cutPointProcessing: CutPointProcessing,
    private val random: Random,
    private val splitsPerFile: Int,
    private val beginStrategy: SplittingStrategy,
    private val randomLineStrategyIntervalMax: Int,
) : PythonParserBaseListener(), CutPointCollector {

    /**
     * Filled only in exitFile_input and capped at splitsPerFile entries.
     */
    override val cutPoints: MutableList<CutPoint> = mutableListOf()

    /**
     * Maps a token index to the block whose body contains it. The walk enters outer blocks before
     * inner ones, so a later inner block overwrites the entry and each token keeps its innermost
     * enclosing block.
     */
    private val tokenIndexToContext = mutableMapOf<Int, ParserRuleContext>()
    /**
     * Every source line after processDocstringsAndComments, including lines that hold only
     * whitespace tokens.
     */
    private var fullFileLines: List<List<FixedToken>> = emptyList()
    private var fileInputContext: File_inputContext? = null
    /**
     * Level 0 block over the non-whitespace lines, used in place of getBlockInfo when the ancestor
     * walk reaches the file context.
     */
    private var fullFileBlockInfo: BlockInfo? = null
    private var lastNewlines: List<Token> = emptyList()

    override fun enterFile_input(ctx: File_inputContext?) {
        ctx ?: return

        val tokens = tokenStream.tokens
        val lineNumToLine = tokens.groupBy { it.line }
        fullFileLines = processDocstringsAndComments(lineNumToLine.values.toList())
        val nonWhitespaceLines = fullFileLines.filter { it.any { t -> t.type !in getWhitespaceTokens() } }

        fileInputContext = ctx
        lastNewlines = getLastNewlines(tokenStream)
        fullFileBlockInfo = BlockInfo(
            nonWhitespaceLines, 0, tokenStream.tokens.firstOrNull()?.tokenIndex ?: return, tokenStream.tokens.firstOrNull() ?: return
        )
    }

    private fun middleTokenCutPossible(token: FixedToken): Boolean {
        // A one-character token has no inner position to cut at.
        return token.text.length.let { it >= 2 } && token.type !in getWhitespaceTokens()
    }

    private fun addTokenMiddleCuts() {
        // Returns a character offset strictly inside the token. For a token spanning characters
        // 10..13, the length is 4 and nextInt(1, 4) gives 1..3, so the start is 11, 12 or 13.
        val getStartToken = { _: List<FixedToken>, token: FixedToken ->
            val token1 = token.takeIf(::middleTokenCutPossible)
            token1?.let { it.startIndex + random.nextInt(1, token.stopIndex - token1.startIndex + 1) }
        }

        val getShuffledIndexes = {
            val allTokens = fullFileLines.asSequence().mapIndexed { i, list -> list.map { i to it } }.flatten()
            allTokens.map { fullFileLines[it.first] to it.second }.shuffled(random)
        }

        addCuts(getShuffledIndexes, getStartToken)
    }

    private fun addLineBeginningOrLineMiddleCuts() {
        // The token argument is ignored. The start comes only from the line with its leading and
        // trailing whitespace tokens removed, and begin strategies other than the two line
        // strategies give no start.
        val getStartToken = { line: List<FixedToken>, _: FixedToken ->
            val cleanAllLine = line.dropWhile { it.type in getWhitespaceTokens() }.dropLastWhile { it.type in getWhitespaceTokens() }
            when (beginStrategy) {
                SplittingStrategy.LineBeginning -> getBeginningOfLine(cleanAllLine)

                SplittingStrategy.MiddleOfLine -> getRandomMiddleOfLine(cleanAllLine, random)

                else -> null
            }
        }

        val getShuffledIndexes: () -> Sequence<Pair<List<FixedToken>, FixedToken>> =  {
            fullFileLines.asSequence().shuffled(random).filter { it.isNotEmpty() }.map { it to it.first() }
        }

        addCuts(getShuffledIndexes, getStartToken)
    }

    private fun addCuts(
        getShuffledElements: () -> Sequence<Pair<List<FixedToken>, FixedToken>>,
        getStartIndex: (List<FixedToken>, FixedToken) -> Int?
    ) {
        // The sequence is lazy, so the size limit is checked again before each element is taken.
        // Elements whose start is null are skipped without using up a cut.
        getShuffledElements().takeWhile { cutPoints.size < splitsPerFile }.forEach { (line, token) ->
            val start = getStartIndex(line, token) ?: return@forEach
            val ends = mutableListOf<Int?>()

            val last = line.lastOrNull()?.token?.tokenIndex
            // The innermost block around the line's last token. If the line lies in no recorded
            // block, the file context is used instead.
            val context = tokenIndexToContext[last]

            when (endStrategy) {
                SplittingEndStrategy.All -> {
                    ends.add(getEndCurrentLine(line))
                    ends.add(getBodyEndIndex(context ?: fileInputContext ?: return@forEach, tokenStream, false))
                    ends.add(getEndRandomLine(context ?: fileInputContext ?: return@forEach, token.token.line))
                }

                SplittingEndStrategy.CurrentLine -> {
                    ends.add(getEndCurrentLine(line))
                }

                SplittingEndStrategy.Block -> {
                    ends.add(getBodyEndIndex(context ?: fileInputContext ?: return@forEach, tokenStream, false))
                }

                SplittingEndStrategy.RandomLine -> {
                    ends.add(getEndRandomLine(context ?: fileInputContext ?: return@forEach, token.token.line))
                }

                else -> {}
            }

            // With the All strategy, up to three cut points share one start. The limit is checked
            // for each one, so the last start may add only some of its ends.
            ends.filterNotNull().forEach { end ->
                if (cutPoints.size < splitsPerFile) {
                    this.cutPoints.add(
                        createCutPoint(
                            startIndex = start,
                            endIndex = end,
                            splittingStrategy = beginStrategy,
                            context = context ?: fileInputContext ?: return,
                            tokenStream = tokenStream,
                            cutPointProcessing = cutPointProcessing,
                            endStrategy = endStrategy,
                        )
                    )
                }
            }
        }
    }

    private fun getEndCurrentLine(line: List<FixedToken>): Int? {
        val cleanBeginningLine = line.dropWhile { it.type in getWhitespaceTokens() }
        val endOfLine = getEndOfLine(cleanBeginningLine, null) ?: return null
        val (_, possibleEndIndex) = endOfLine
        // Adds one to the index reported by getEndOfLine for the line with its leading whitespace
        // removed.
        return possibleEndIndex + 1
    }

    private fun getEndRandomLine(context: ParserRuleContext, startLine: Int): Int? {
        val allEnds = getAllEndsRandomLine(context, startLine)
        return if (allEnds.isNotEmpty()) allEnds.random(random) else null
    }

    override fun exitFile_input(ctx: File_inputContext?) {
        ctx ?: return

        // Begin strategies other than these three produce no cut points at all.
        if (beginStrategy == SplittingStrategy.LineBeginning || beginStrategy == SplittingStrategy.MiddleOfLine) {
            addLineBeginningOrLineMiddleCuts()
        } else if (beginStrategy == SplittingStrategy.MiddleOfToken) {
            addTokenMiddleCuts()
        }
    }

    private fun updateContextInfo(ctx: ParserRuleContext?) {
        ctx ?: return
        // Records a block only when both its body start and its body end can be found.
        val start = getBodyStart(ctx, true)?.tokenIndex ?: return
        val end = getBodyEnd(ctx, tokenStream, false)?.tokenIndex ?: return
        val tokens = tokenStream.getTokens(start, end)
        tokens.forEach { tokenIndexToContext[it.tokenIndex] = ctx }
    }

    override fun enterFuncdef(ctx: FuncdefContext?) {
        updateContextInfo(ctx)
    }

    override fun enterClassdef(ctx: ClassdefContext?) {
        updateContextInfo(ctx)
    }

    override fun enterFor_stmt(ctx: For_stmtContext?) {
        updateContextInfo(ctx)
    }

    override fun enterIf_stmt(ctx: If_stmtContext?) {
        updateContextInfo(ctx)
    }

    override fun enterTry_stmt(ctx: Try_stmtContext?) {
        updateContextInfo(ctx)
    }

    override fun enterWhile_stmt(ctx: While_stmtContext?) {
        updateContextInfo(ctx)
    }

    override fun enterWith_stmt(ctx: With_stmtContext?) {
        updateContextInfo(ctx)
    }

    private fun getBlockRandomLineEnds(nonEmptyLines: List<List<FixedToken>>, level: Int? = null): List<Pair<Int, FixedToken>> {
        val endsRL = mutableListOf<Pair<Int, FixedToken>>()

        for ((index, line) in nonEmptyLines.withIndex()) {
            val cleanBeginningLine = line.dropWhile { it.type in getWhitespaceTokens() }
            val cleanAllLine = cleanBeginningLine.dropLastWhile { it.type in getWhitespaceTokens() }

            if (cleanAllLine.isEmpty()) {
                continue
            }

            // 98 is the newline token type
            val nextLine = if (index != nonEmptyLines.size - 1) nonEmptyLines[index + 1] else lastNewlines.takeLastWhile { it.type == 98 }.map { FixedToken(it) }
            val endOfLine = getEndOfLine(cleanBeginningLine, null) ?: continue
            val (possibleEndToken, possibleEndIndex) = endOfLine

            // Under the CurrentLine and Block strategies, every line is skipped and the result is
            // empty.
            if (endStrategy != SplittingEndStrategy.RandomLine && endStrategy != SplittingEndStrategy.All) {
                continue
            }

            val cleanNextLine = nextLine.dropWhile { it.type in getWhitespaceTokens() }

            // A line's end is kept only if the line after it passes levelFilter at the block's
            // level.
            if (levelFilter(cleanNextLine, level)) {
                // The end is one past the last index of the line, paired with that line's end
                // token so that callers can filter by line number.
                endsRL.add(possibleEndIndex + 1 to possibleEndToken)
            }

        }

        return endsRL
    }

    private fun getAllEndsRandomLine(ctx: ParserRuleContext, startLine: Int): List<Int> {
        val resultList = mutableListOf<Int>()
        var parent = ctx as? ParserRuleContext?

        while (resultList.size < randomLineStrategyIntervalMax && parent != null) {
            val info = if (parent !is File_inputContext) getBlockInfo(parent, tokenStream, false) else fullFileBlockInfo
            val endsFromCurrentBlock = info?.let {
                getBlockRandomLineEnds(it.blockLines, it.level)
                    .filter { (_, token) -> startLine+1 <= token.token.line && token.token.line <= startLine + randomLineStrategyIntervalMax }
                    .map { (index, _) -> index }
                    .take(randomLineStrategyIntervalMax)
            }

            if (endsFromCurrentBlock != null) {
                resultList.addAll(endsFromCurrentBlock)
            }
            // The file context is the top of the walk, so parent becomes null after it.
            parent = if (parent !is File_inputContext) parent.parent as? ParserRuleContext? else null
        }

        return resultList
    }
}
