/*
 * Records one cut point for each function definition that is not flagged as `__init__`. The cut
 * runs from the start of the function's name to the end of its body, so the `def` keyword stays in
 * the prefix. Functions whose body end cannot be determined add nothing.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import org.antlr.v4.runtime.CommonTokenStream

internal class PythonFunctionNameListener(
    private val tokenStream: CommonTokenStream,
    private val fastForwardNewlines: Boolean,
    private val cutPointProcessing: CutPointProcessing
) : PythonParserBaseListener(), CutPointCollector {

    override val cutPoints: MutableList<CutPoint> = mutableListOf()

    override fun enterFuncdef(ctx: PythonParser.FuncdefContext?) {
        if (ctx == null) return

        if (ctx.isInit) return

        // `firstNotNullOf` throws if the definition has no name child, rather than skipping the
        // function.
        val start = ctx.children.firstNotNullOf { it as? PythonParser.NameContext }.start.getStartIndex(
            tokenStream)
        // Unlike the class-body listener, there is no check here that start and end differ.
        val end = getBodyEndIndex(ctx, tokenStream, fastForwardNewlines) ?: return

        cutPoints.add(
            createCutPoint(
                start, end,
                PythonGrammarBasedSplitter.Strategy.FunctionName,
                ctx, tokenStream,
                cutPointProcessing,
            )
        )
    }
}
