/*
 * Collects one cut point per Python class definition while the parse tree is walked, covering part
 * of the class body. The start is the first statement after `__init__`. If `__init__` is the last
 * statement, the start is the end of its body instead. Without `__init__`, the start is the first
 * nested class or function definition. The end comes from `getBodyEndIndex`. Classes where no
 * start or end can be found, or where the range is empty, add nothing.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.ParserRuleContext

internal class PythonClassBodyListener(
    private val tokenStream: CommonTokenStream,
    private val fastForwardNewlines: Boolean,
    private val cutPointProcessing: CutPointProcessing
) : PythonParserBaseListener(), CutPointCollector {

    override val cutPoints: MutableList<CutPoint> = mutableListOf()

    override fun enterClassdef(ctx: PythonParser.ClassdefContext?) {
        if (ctx == null) return

        // The class body is expected as the last child of the class definition; if that child is
        // not a suite, the class is skipped.
        val classStatements = ctx.children?.lastOrNull() as? PythonParser.SuiteContext ?: return

        // The `__init__`-based start is tried first; `getClassBodyStart` is only consulted when
        // the class has no `__init__`.
        val start = getStartOfFirstStatementAfterInit(classStatements, tokenStream) ?: getClassBodyStart(ctx)
        ?: return

        val end = getBodyEndIndex(ctx, tokenStream, fastForwardNewlines) ?: return

        assert(start <= end) { "Cut start should be less or equal than cut end" }

        // A zero-length range would give an empty middle, so no cut point is recorded.
        if (start == end) return

        cutPoints.add(
            createCutPoint(
                start, end,
                PythonGrammarBasedSplitter.Strategy.ClassBody,
                ctx, tokenStream,
                cutPointProcessing,
            )
        )
    }

    // Start of the first nested class or function definition in the class body
    private fun getClassBodyStart(ctx: ParserRuleContext): Int? {
        // Only direct statements of the first suite are checked, so definitions nested deeper
        // (inside `if` blocks, for example) are not found; null when none exist.
        val classStart = ctx.children?.filterIsInstance<PythonParser.SuiteContext>()?.firstOrNull()?.children?.find {
            it is PythonParser.StmtContext
                    && it.children?.firstOrNull() is PythonParser.Class_or_func_def_stmtContext
        }?.let { it as? ParserRuleContext }?.start?.startIndex
        return classStart
    }

    private fun getStartOfFirstStatementAfterInit(
        classStatements: PythonParser.SuiteContext,
        tokenStream: CommonTokenStream
    ): Int? {
        // Walks statement, then class-or-function statement, then funcdef, and picks the first
        // method named `__init__`.
        val initFunction = classStatements.children?.asSequence()?.filterIsInstance<PythonParser.StmtContext>()?.map {
            it.getChild(0)
        }?.filterIsInstance<PythonParser.Class_or_func_def_stmtContext>()?.map {
            it.getChild(0)
        }?.filterIsInstance<PythonParser.FuncdefContext>()?.find { it.name().NAME().text == "__init__" }
            ?: return null

        // Climbs back from the funcdef to its enclosing statement so its position among the
        // suite's children can be found.
        val initStatement = initFunction.parent?.parent
        val initStatementIndex =
            (initStatement?.parent as? PythonParser.SuiteContext)?.children?.indexOf(initStatement)!!
        // If the child right after `__init__` is not a statement, the start falls back to the end
        // of the `__init__` body.
        val statementAfterInit = classStatements.getChild(initStatementIndex + 1) as? PythonParser.StmtContext
        val startIndex = statementAfterInit?.start?.let {
            it.getStartIndex(tokenStream)
        }
            ?: getBodyEndIndex(initFunction, tokenStream, fastForwardNewlines)

        return startIndex
    }
}
