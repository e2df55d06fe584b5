/*
 * Produces completion cut points from a Kotlin syntax tree, one node at a time. The line splitters
 * act only on leaves that are neither blank nor comments. Each picks a start by its strategy and
 * passes it to the shared lineCuts, together with callbacks that look up blocks and scopes from
 * the tree root. The block splitter instead finds brace-delimited bodies and cuts out everything
 * between the first and last non-whitespace character inside the braces.
 */
package ai.grazie.code.features.kotlin.cli.completion.splitting

import ai.grazie.DataHolder
import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SINGLE_LINE_CUT_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SPLITTING_END_STRATEGY_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.advanceThroughLineBreaksIfEnabled
import ai.grazie.code.features.common.cli.completion.splitting.lineCuts
import ai.grazie.code.features.common.cli.completion.splitting.onTheSameLine
import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.findRoot
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.org.jetbrains.kotlin.kmp.lexer.KtTokens
import fleet.org.jetbrains.kotlin.kmp.parser.KtNodeTypes
import kotlin.random.Random

/** Gives the cut points that start at a node of the Kotlin tree. */
internal interface KotlinNodeSplitter {
    fun processNode(node: SyntaxNode): List<CutPoint>
}

/**
 * Cuts whose middle starts at a leaf of the Kotlin tree ([start] tells where, or null for a leaf that starts none),
 * ending as the end strategy allows within the leaf's block.
 */
internal abstract class KotlinLineSplitter(
    protected val text: String,
    protected val random: Random,
    private val fastForwardNewlines: Boolean,
    private val endStrategy: SplittingEndStrategy,
    private val randomLineStrategyIntervalMax: Int,
    private val type: SplittingStrategy,
) : KotlinNodeSplitter {
    /**
     * A null skips the leaf, so each subclass both filters leaves and chooses the offset.
     */
    protected abstract fun start(leaf: SyntaxNode): Int?

    override fun processNode(node: SyntaxNode): List<CutPoint> {
        // Only leaves are cut; a node with children, whitespace-only text or a comment token
        // yields nothing.
        if (node.children().any() || node.text.isBlank() || node.elementTypeIn(KtTokens.COMMENTS)) return emptyList()
        val start = start(node) ?: return emptyList()
        // The callbacks below need the root to look around the whole tree, not just this leaf.
        val root = node.findRoot()
        // Where each middle ends is left to lineCuts, driven by the end strategy and the three
        // callbacks.
        return lineCuts(
            text, start, type, random, fastForwardNewlines, endStrategy, randomLineStrategyIntervalMax,
            blockEnd = { findEnclosingBlockEnd(it, text, root, random, fastForwardNewlines) },
            sameBlock = { a, b -> hasSameBlockAndScope(a, b, root) },
            suffixInChildScope = { suffixStartsInTheChildScope(it, text, root) },
        )
    }

    /**
     * True when only whitespace precedes the leaf on its line, such as the `val` of an indented `
     * val x` line.
     */
    protected fun isFirstOnLine(leaf: SyntaxNode): Boolean =
        text.substring(Documents.getCurrentLineBeginning(text, leaf.startOffset), leaf.startOffset).isBlank()
}

/** Middles that start at the first token of a line. */
internal class KotlinLineBeginningSplitter(
    text: String, random: Random, fastForwardNewlines: Boolean, endStrategy: SplittingEndStrategy, randomLineStrategyIntervalMax: Int,
) : KotlinLineSplitter(text, random, fastForwardNewlines, endStrategy, randomLineStrategyIntervalMax, SplittingStrategy.LineBeginning) {
    override fun start(leaf: SyntaxNode): Int? = leaf.startOffset.takeIf { isFirstOnLine(leaf) }
}

/** Middles that start at a token in the middle of a line. */
internal class KotlinMiddleOfLineSplitter(
    text: String, random: Random, fastForwardNewlines: Boolean, endStrategy: SplittingEndStrategy, randomLineStrategyIntervalMax: Int,
) : KotlinLineSplitter(text, random, fastForwardNewlines, endStrategy, randomLineStrategyIntervalMax, SplittingStrategy.MiddleOfLine) {
    /**
     * This is the exact complement of the line-beginning rule, so the two splitters never start at
     * the same leaf.
     */
    override fun start(leaf: SyntaxNode): Int? = leaf.startOffset.takeUnless { isFirstOnLine(leaf) }
}

/** Middles that start inside a token, neither at its start nor at its end. */
internal class KotlinMiddleOfTokenSplitter(
    text: String, random: Random, fastForwardNewlines: Boolean, endStrategy: SplittingEndStrategy, randomLineStrategyIntervalMax: Int,
) : KotlinLineSplitter(text, random, fastForwardNewlines, endStrategy, randomLineStrategyIntervalMax, SplittingStrategy.MiddleOfToken) {
    /**
     * A leaf shorter than two characters has no inner position. Otherwise the start lies strictly
     * inside: a five-character token at 40 starts at 41 to 44.
     */
    override fun start(leaf: SyntaxNode): Int? =
        if (leaf.text.length < 2) null else leaf.startOffset + random.nextInt(1, leaf.text.length)
}

/** Middles that hold the whole body of a block, from its first token to its last. */
internal class KotlinBlockBeginningSplitter(
    private val text: String,
    private val random: Random,
    private val fastForwardNewlines: Boolean,
) : KotlinNodeSplitter {
    override fun processNode(node: SyntaxNode): List<CutPoint> = bodies(node).mapNotNull { body ->
        val open = body.startOffset + body.text.indexOf('{')
        // The first `{` and the last `}` are used, so any nested braces stay inside the middle.
        val close = body.startOffset + body.text.lastIndexOf('}')
        // This also catches a body with no `}` at all, since lastIndexOf gives -1 and close falls
        // before open.
        if (close <= open) return@mapNotNull null
        val inner = text.substring(open + 1, close)
        if (inner.isBlank()) return@mapNotNull null
        val start = open + 1 + inner.indexOfFirst { !it.isWhitespace() }
        // Braces at 10 and 22 around "\n    foo()\n" give start 16, and end 21 just after the `)`,
        // before line breaks are skipped.
        val end = advanceThroughLineBreaksIfEnabled(open + 1 + inner.indexOfLast { !it.isWhitespace() } + 1, text, fastForwardNewlines)
        // Block cuts always use the Block end strategy and never mark the suffix as starting in a
        // child scope.
        val properties = mapOf<DataHolder.Key<*>, Any>(
            SPLITTING_END_STRATEGY_KEY to SplittingEndStrategy.Block,
            SINGLE_LINE_CUT_KEY to onTheSameLine(start, end, text),
            SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY to false,
        )
        CutPoint(start, end, SplittingStrategy.BlockBeginning, properties = properties)
    }

    /** The brace-delimited bodies of [node]: itself, its children, and the children of its body-like parts. */
    private fun bodies(node: SyntaxNode): List<SyntaxNode> = when {
        // A node that is itself a body yields only itself, without searching deeper. The `{` check
        // drops bodies written without braces.
        node.type in BODY_TYPES && node.text.contains('{') -> listOf(node)
        else -> node.children()
            .flatMap { if (it.type in BODY_PARTS) it.children() else sequenceOf(it) }
            .filter { it.type in BODY_TYPES && it.text.contains('{') }
            .toList()
    }

    private companion object {
        val BODY_TYPES = setOf(KtNodeTypes.BLOCK, KtNodeTypes.CLASS_BODY)
        /**
         * These wrap a body one level down, as a then-branch or an accessor does, so their
         * children are opened to reach the block.
         */
        val BODY_PARTS = setOf(
            KtNodeTypes.BODY, KtNodeTypes.THEN, KtNodeTypes.ELSE, KtNodeTypes.CATCH, KtNodeTypes.FINALLY, KtNodeTypes.PROPERTY_ACCESSOR,
        )
    }
}
