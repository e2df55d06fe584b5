package ai.grazie.code.indexing.lang.cpp.impl

import com.obdeza.CppNodes
import com.obdeza.CppStatementNode
import com.obdeza.lexer.CppElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import kotlin.collections.ArrayDeque

/**
 * A coarse quality measure of a syntax tree.
 *
 * The measure is a pair, and the order is lexicographic (see [compareTo]):
 * 1. [strayStatements] — statement nodes found outside any function or lambda body
 *    (fewer is better);
 * 2. [declarations] — structural declarations such as functions and classes
 *    (more is better).
 */
internal data class TreeQuality(val strayStatements: Int, val declarations: Int) : Comparable<TreeQuality> {
    /**
     * Negating the stray count makes fewer strays compare greater, and declarations only break
     * ties: (0 stray, 1 decl) beats (2 stray, 10 decl).
     */
    override fun compareTo(other: TreeQuality): Int = compareValuesBy(
        this, other,
        { -it.strayStatements },
        { it.declarations },
    )

    companion object {
        /**
         * Computes the quality measure of [tree] with a single iterative traversal that
         * tracks whether each node lies inside a function/lambda body.
         */
        fun of(tree: SyntaxNode): TreeQuality {
            var strayStatements = 0
            var declarations = 0

            // (node, insideFunctionBody)
            val stack = ArrayDeque<Pair<SyntaxNode, Boolean>>()
            // The root starts outside any body, so top-level statements count as stray.
            stack.addLast(tree to false)
            while (stack.isNotEmpty()) {
                // LIFO order gives a depth-first walk, which keeps the stack to pending siblings
                // rather than whole levels. Only counters are updated, so visit order doesn't
                // change the result.
                val (node, insideBody) = stack.removeLast()
                // Declarations are counted whether or not they lie inside a body, so nested
                // functions and local classes add to the score.
                if (node.type in declarationTypes) declarations++
                if (!insideBody && node.type in statementTypes) strayStatements++
                // All children of a function/lambda node are treated as lying inside its body.
                val childrenInsideBody = insideBody || node.type in bodyOwnerTypes
                for (child in node.children()) {
                    // Once true, the flag stays true for the whole subtree.
                    stack.addLast(child to childrenInsideBody)
                }
            }
            return TreeQuality(strayStatements, declarations)
        }

        /** Structural declarations counted by [of]. */
        private val declarationTypes: Set<CppElementType> = typeDeclarationNodes + functionDeclarationNodes + setOf(
            CppNodes.NAMESPACE_DECLARATION,
            CppNodes.TYPEDEF_DECLARATION,
            CppNodes.TEMPLATE_DECLARATION,
        )

        /** Nodes whose subtree contains a function body. */
        private val bodyOwnerTypes: Set<CppElementType> = functionDeclarationNodes + setOf(
            CppNodes.LAMBDA_EXPRESSION,
        )

        /** Statement nodes counted as stray when found outside a function body. */
        private val statementTypes: Set<CppStatementNode> = setOf(
            CppNodes.LINE_STATEMENT,
            CppNodes.KOPS_LIKE_STATEMENT,
        )
    }
}
