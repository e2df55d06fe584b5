/*
 * Tests how completion splits are cut from a file. It checks which middles the BlockBeginning
 * strategy yields for the Kotlin tree splitter and the indentation splitter, and where line and
 * token cuts start. It also checks that a file that does not parse is refused and how selectCuts
 * thins a list of cut points. Every configuration uses Random(1), so results repeat from run to
 * run.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.features.cli.IndentBasedSplitter
import ai.grazie.code.features.kotlin.cli.completion.splitting.KotlinSplitter
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class SplittingTest {
    /**
     * A file configuration over the given strategies with a fixed seed and fastForwardNewlines
     * off.
     */
    private fun configuration(vararg strategies: SplittingStrategy) = SplittingConfiguration.File(strategies.toList(), Random(1), fastForwardNewlines = false)

    /**
     * Maps each cut to the text between its start and end. The set collapses duplicate middles and
     * ignores order.
     */
    private fun middles(splitter: TextSplitter, text: String, vararg strategies: SplittingStrategy) =
        splitter.createAllCuts(text, configuration(*strategies)).map { text.substring(it.start, it.end) }.toSet()

    @Test
    fun `block beginning cuts hold whole bodies, by the Kotlin tree or by indentation`() {
        val kotlin = "class A {\n    fun f(x: Int): Int {\n        val y = x + 1\n        return y\n    }\n}\n"
        // Exactly two middles: the whole function declaration and its body statements. Each starts
        // at its first non-blank character and ends before the line break. The class body yields
        // no cut of its own.
        assertEquals(
            setOf("fun f(x: Int): Int {\n        val y = x + 1\n        return y\n    }", "val y = x + 1\n        return y"),
            middles(KotlinSplitter, kotlin, SplittingStrategy.BlockBeginning),
        )
        val python = "def f(x):\n    y = x + 1\n    if y:\n        return y\nprint(f(1))\n"
        // By indentation, the def body runs from y to return y and the if body is return y. print
        // at column 0 ends the def block.
        assertEquals(
            setOf("y = x + 1\n    if y:\n        return y", "return y"),
            middles(IndentBasedSplitter, python, SplittingStrategy.BlockBeginning),
        )
    }

    @Test
    fun `line cuts start where their strategy says and a file with a broken line is refused`() {
        val text = "fun f(first: Int): Int {\n    return first + 1\n}\n"
        val cuts = KotlinSplitter.createAllCuts(text, configuration(SplittingStrategy.LineBeginning, SplittingStrategy.MiddleOfToken))
        // A line-beginning cut starts at the file start, right after a newline, or after nothing
        // but whitespace on its line.
        cuts.filter { it.type == SplittingStrategy.LineBeginning }.forEach { assertTrue(text.substring(0, it.start).let { p -> p.isEmpty() || p.endsWith("\n") || p.substringAfterLast('\n').isBlank() }) }
        // A middle-of-token cut falls between two letters or digits, for example inside first.
        cuts.filter { it.type == SplittingStrategy.MiddleOfToken }.forEach { assertTrue(text[it.start - 1].isLetterOrDigit() && text[it.start].isLetterOrDigit()) }
        // Every cut carries a value under SPLITTING_END_STRATEGY_KEY.
        assertTrue(cuts.all { it[SPLITTING_END_STRATEGY_KEY] != null })

        // Unbalanced brackets make createAllCuts throw IllegalArgumentException instead of
        // returning cuts.
        assertFailsWith<IllegalArgumentException> { KotlinSplitter.createAllCuts("fun f( {\n  ]]\n", configuration(SplittingStrategy.LineBeginning)) }
    }

    @Test
    fun `cut selection keeps one cut per region and repeats itself for a seed`() {
        // Twenty LineBeginning cuts of width 2 starting at 0 to 19, plus one MiddleOfLine cut over
        // the same range as the first, 0 to 2.
        val cuts = (0 until 20).map { CutPoint(it, it + 2, SplittingStrategy.LineBeginning) } + CutPoint(0, 2, SplittingStrategy.MiddleOfLine)
        // With arguments -1 and 1, 20 of the 21 cuts come back.
        assertEquals(20, selectCuts(cuts, -1, 1).size)
        // The same arguments give the same list each time.
        assertEquals(selectCuts(cuts, 5, 7), selectCuts(cuts, 5, 7))
        // With 5 and 7, the result holds 5 distinct cuts.
        assertEquals(5, selectCuts(cuts, 5, 7).toSet().size)
        // \r\n, \r and \n each count as one break: a is 0 to 1, b is 3 to 4, c is 5 to 6, and no
        // empty range follows the final \n.
        assertEquals(listOf(0 to 1, 3 to 4, 5 to 6), "a\r\nb\rc\n".lineRanges(false).map { it.start to it.end }.toList())
    }
}
