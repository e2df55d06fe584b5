/*
 * Walks a Python parse tree and turns one file into at most splitsPerFile cut points, each pairing
 * a start offset with an end offset in the source text. When the file is entered it groups the
 * tokens by line and records a whole-file block. When a function, class, for, if, try, while or
 * with statement is entered, it maps the tokens of that statement's body to the statement. Only
 * when the file is exited, with that map complete, does it shuffle candidate lines or tokens with
 * the given Random, pick a start by beginStrategy, pick ends by endStrategy and append cut points.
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
 * Collects cut points through ANTLR listener callbacks, so a tree walk over the tree built from
 * tokenStream must run before cutPoints is read; every random choice goes through the given
 * Random, so a seeded Random repeats the same cuts.
 */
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
     * Filled only in exitFile_input and never grows past splitsPerFile.
     */
    override val cutPoints = mutableListOf<CutPoint>()
    /**
     * Maps a token index to the innermost compound statement whose body holds that token; tokens
     * outside every such body are absent and fall back to the whole file.
     */
    private val tokenIndexToContext = mutableMapOf<Int, ParserRuleContext>()
    /**
     * Every source line as its list of tokens, in line order, after docstring and comment
     * processing.
     */
    private var fullFileLines = emptyList<List<FixedToken>>()
    private var fileInputContext: PythonParser.File_inputContext? = null
    private var fullFileBlockInfo: BlockInfo? = null
    private var lastNewlines = emptyList<Token>()

    override fun enterFile_input(ctx: PythonParser.File_inputContext?) {
        ctx ?: return
        // groupBy keeps the order in which lines first appear, so lines stay in source order.
        fullFileLines = processDocstringsAndComments(tokenStream.tokens.groupBy { it.line }.values.toList())
        val nonWhitespaceLines =
            fullFileLines.filter { line -> line.any { it.type !in getWhitespaceTokens() } }
        fileInputContext = ctx
        lastNewlines = tokenStream.getLastNewlines()
        // If the stream has no tokens, the return leaves fullFileBlockInfo null, and random-line
        // ends at file level then find nothing.
        fullFileBlockInfo =
            BlockInfo(
                nonWhitespaceLines,
                0,
                tokenStream.tokens.firstOrNull()?.tokenIndex ?: return,
                tokenStream.tokens.firstOrNull() ?: return
            )
    }

    private fun middleTokenCutPossible(token: FixedToken): Boolean {
        // A token needs at least two characters to have a position strictly inside it.
        return token.text.length >= 2 && token.type !in getWhitespaceTokens()
    }

    private fun addTokenMiddleCuts() {
        // For a token spanning offsets 10 to 12 ("abc"), nextInt(1, 3) yields 1 or 2, so the start
        // is 11 or 12.
        val getStartToken = { _: List<FixedToken>, token: FixedToken ->
            if (middleTokenCutPossible(token)) {
                // if a token has 2 elements or more and not part of space tokens
                token.startIndex.let {
                    // cut strictly inside the token: the offset from its start is in [1, length - 1]
                    it + random.nextInt(1, token.stopIndex - it + 1)
                }
            } else {
                null
            }
        }
        // Pairs every token of the file with its own line and shuffles all pairs, so each token is
        // equally likely to be tried first.
        val getShuffledIndexes: () -> Sequence<Pair<List<FixedToken>, FixedToken>> = {
            fullFileLines.asSequence()
                .mapIndexed { index, list -> list.map { index to it } }
                .flatten()
                .map { fullFileLines[it.first] to it.second }
                .shuffled(random)
        }
        addCuts(getShuffledIndexes, getStartToken)
    }

    private fun addLineBeginningOrLineMiddleCuts() {
        // Yields null for any other strategy, which makes addCuts skip every line.
        val getStartToken = { line: List<FixedToken>, _: FixedToken ->
            val cleanLine =
                line.dropWhile { it.type in getWhitespaceTokens() } // cleaning spaces from all sides
                    .dropLastWhile { it.type in getWhitespaceTokens() }
            when (beginStrategy) {
                SplittingStrategy.LineBeginning -> getBeginningOfLine(cleanLine)
                SplittingStrategy.MiddleOfLine -> getRandomMiddleOfLine(cleanLine, random)
                else -> null
            }
        }
        val getShuffledIndexes: () -> Sequence<Pair<List<FixedToken>, FixedToken>> = {
            fullFileLines.asSequence().shuffled(random).filter { it.isNotEmpty() }.map { it to it.first() }
        }
        addCuts(getShuffledIndexes, getStartToken)
    }

    private fun addCuts(
        getShuffledElements: () -> Sequence<Pair<List<FixedToken>, FixedToken>>,
        getStartIndex: (List<FixedToken>, FixedToken) -> Int?,
    ) {
        // Candidates are pulled lazily, so the loop stops as soon as the limit is reached.
        for ((line, token) in getShuffledElements().takeWhile { cutPoints.size < splitsPerFile }) {
            val start = getStartIndex(line, token) ?: continue
            val ends = mutableListOf<Int?>()

            val lastTokenLine = line.lastOrNull()?.token
            // The enclosing statement is looked up by the line's last token; with no entry the
            // whole file is used.
            val context = lastTokenLine?.tokenIndex?.let { tokenIndexToContext[it] }

            when (endStrategy) {
                SplittingEndStrategy.All -> {
                    ends.add(getEndCurrentLine(line))
                    // With no statement context and no file context, continue skips this candidate
                    // even though its current-line end is already computed.
                    ends.add(getBodyEndIndex(context ?: fileInputContext ?: continue, tokenStream, false))
                    ends.add(getEndRandomLine(context ?: fileInputContext ?: continue, token.token.line))
                }
                SplittingEndStrategy.CurrentLine -> {
                    ends.add(getEndCurrentLine(line))
                }
                SplittingEndStrategy.Block -> {
                    ends.add(getBodyEndIndex(context ?: fileInputContext ?: continue, tokenStream, false))
                }
                SplittingEndStrategy.RandomLine -> {
                    ends.add(getEndRandomLine(context ?: fileInputContext ?: continue, token.token.line))
                }
                else -> Unit
            }
            // Ends that came back null are dropped; under All one start can yield up to three cut
            // points, and the limit is checked again before each one.
            ends.filterNotNull()
                .forEach {
                    if (cutPoints.size < splitsPerFile) {
                        cutPoints.add(
                            createCutPoint(
                                start,
                                it,
                                beginStrategy,
                                context ?: fileInputContext ?: return,
                                tokenStream,
                                cutPointProcessing,
                                endStrategy = endStrategy
                            )
                        )
                    }
                }
        }
    }

    private fun getEndCurrentLine(
        line: List<FixedToken>,
    ): Int? {
        val cleanLine =
            line.dropWhile { it.type in getWhitespaceTokens() } // cleaning leading spaces
        // Leading whitespace is dropped first; adding 1 turns the index of the line's last token
        // into the position just past it.
        val (_, possibleEndIndex) = cleanLine.getEndOfLine(null) ?: return null
        return possibleEndIndex + 1
    }

    private fun getEndRandomLine(
        context: ParserRuleContext,
        startLine: Int,
    ): Int? {
        // An empty candidate list becomes null, so no random-line cut is made.
        val allEnds = getAllEndsRandomLine(context, startLine).ifEmpty { null } ?: return null
        return allEnds.random(random)
    }

    override fun exitFile_input(ctx: PythonParser.File_inputContext?) {
        ctx ?: return
        when (beginStrategy) {
            // Cuts are built on exit because only then has every compound statement been entered
            // and tokenIndexToContext filled.
            SplittingStrategy.LineBeginning, SplittingStrategy.MiddleOfLine -> addLineBeginningOrLineMiddleCuts()
            SplittingStrategy.MiddleOfToken -> addTokenMiddleCuts()
            else -> Unit
        }
    }

    private fun updateContextInfo(ctx: ParserRuleContext?) {
        ctx ?: return
        // If either end of the body cannot be found, the statement adds nothing to the map.
        val bodyStart = getBodyStart(ctx, true)?.tokenIndex ?: return
        val bodyEnd = getBodyEnd(ctx, tokenStream, false)?.tokenIndex ?: return
        // Inner statements are entered after their outer ones, so their entries overwrite the
        // outer ones and the innermost statement wins.
        tokenStream.getTokens(bodyStart, bodyEnd)
            .forEach {
                tokenIndexToContext[it.tokenIndex] = ctx
            }
    }

    override fun enterFuncdef(ctx: PythonParser.FuncdefContext?) {
        updateContextInfo(ctx)
    }

    override fun enterClassdef(ctx: PythonParser.ClassdefContext?) {
        updateContextInfo(ctx)
    }

    override fun enterFor_stmt(ctx: PythonParser.For_stmtContext?) {
        updateContextInfo(ctx)
    }

    override fun enterIf_stmt(ctx: PythonParser.If_stmtContext?) {
        updateContextInfo(ctx)
    }

    override fun enterTry_stmt(ctx: PythonParser.Try_stmtContext?) {
        updateContextInfo(ctx)
    }

    override fun enterWhile_stmt(ctx: PythonParser.While_stmtContext?) {
        updateContextInfo(ctx)
    }

    override fun enterWith_stmt(ctx: PythonParser.With_stmtContext?) {
        updateContextInfo(ctx)
    }

    private fun getBlockRandomLineEnds(
        nonEmptyLines: List<List<FixedToken>>,
        level: Int? = null,
    ): List<Pair<Int, FixedToken>> {
        // returns a list pair <index of token after the end token in a line, end token>
        return buildList {
            nonEmptyLines.forEachIndexed { index, line ->
                val cleanBeginningLine = line.dropWhile { it.type in getWhitespaceTokens() }
                val cleanLine =
                    cleanBeginningLine.dropLastWhile { it.type in getWhitespaceTokens() } // cleaning spaces from all sides
                // Lines made only of whitespace add no end.
                if (cleanLine.isEmpty()) return@forEachIndexed

                // The last line of a block has no following line, so the trailing tokens from
                // lastNewlines stand in for it.
                val nextLine = if (index != nonEmptyLines.size - 1) nonEmptyLines[index + 1] else {
                    lastNewlines.takeLastWhile { it.type == 98 }.map { FixedToken(it) }
                } // last line
                // The end is taken from the line with only leading whitespace removed, matching
                // getEndCurrentLine.
                val (possibleEndToken, possibleEndIndex) = cleanBeginningLine.getEndOfLine(null) ?: return@forEachIndexed

                if (endStrategy == SplittingEndStrategy.RandomLine || endStrategy == SplittingEndStrategy.All) {
                    val cleanNextLine = nextLine.dropWhile { it.type in getWhitespaceTokens() }
                    // An end is kept only when the following line passes levelFilter for this
                    // block's level.
                    if (cleanNextLine.levelFilter(level))
                        add((possibleEndIndex + 1) to possibleEndToken)
                }
            }
        }
    }

    private fun getAllEndsRandomLine(ctx: ParserRuleContext?, startLine: Int): List<Int> {
        // returns a list of indexes after the end token (can collect indexes from parents)
        // startLine = line of the token in a tokenStream

        val resultList = mutableListOf<Int>()
        var parent = ctx
        // Blocks are visited from the innermost statement outward, and the size check runs before
        // each block. For example, with a limit of 3 and 2 ends found, one more block can still
        // add up to 3, giving 5 in total.
        while (resultList.size < randomLineStrategyIntervalMax && parent != null) {
            // The file context uses the block info built in enterFile_input instead of computing a
            // new one.
            val info = if (parent !is PythonParser.File_inputContext)
                parent.getBlockInfo(tokenStream, false)
            else fullFileBlockInfo

            info?.apply {
                val endsFromCurrentBlock = getBlockRandomLineEnds(blockLines, level)
                    .filter { startLine + 1 <= it.second.token.line && it.second.token.line <= startLine + randomLineStrategyIntervalMax }
                    .map { it.first }
                    .take(randomLineStrategyIntervalMax)

                resultList.addAll(endsFromCurrentBlock)
            }

            // The walk stops after the file context, or earlier if a parent is not a
            // ParserRuleContext.
            parent = if (parent !is PythonParser.File_inputContext) parent.parent as? ParserRuleContext else null
        }
        return resultList
    }
}
