/*
 * Turns Python syntax nodes into code blocks for classes, functions, and lambdas found among an
 * assignment's children. Each block gets an identifier, a declaration header, a body and a
 * docstring. The overrides mark import statements as ignored, and mark classes, functions, lambdas
 * and assignments as matched. The header is every child up to and including the first colon, and
 * the body is whatever follows that colon. Both the header and the docstring have their first line
 * re-indented to match the lines below it.
 */
package ai.grazie.code.features.python.codeblock

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.model.CodeBlockType
import ai.grazie.code.insight.model.CodeElement
import ai.grazie.code.insight.psi.codeblock.PsiCodeBlockProvider
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider
import com.intellij.platform.syntax.syntaxElementTypeSetOf
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.syntax.element.PyElementTypes
import fleet.com.jetbrains.python.syntax.element.PyTokenTypes
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

class PsiPythonCodeBlockProvider<Path>(
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiCodeBlockProvider<Path>(
    documentProvider = documentProvider,
    syntaxNodeProvider = syntaxNodeProvider,
    language = Language.python
) {
    override fun isIgnoredNode(node: SyntaxNode): Boolean = elementTypeIn(node, ignoredTypes)

    override fun isMatchedNode(node: SyntaxNode): Boolean = elementTypeIn(node, matchedTypes)

    /**
     * A class or function yields a block only when a header exists, because the return inside the
     * constructor call exits the whole method with null. An assignment such as f = lambda x: x + 1
     * yields a FUNCTION block built from its lambda child. Any other matched node, including a
     * lambda that is not inside an assignment, yields null.
     */
    override fun extractCodeBlock(node: SyntaxNode): CodeBlock? {
      return when {
        node.type == PyElementTypes.CLASS_DECLARATION -> {
            CodeBlock(
                CodeBlockType.CLASS,
                getIdentifier(node),
                getDeclaration(node) ?: return null,
                "",
                getBody(node),
                getDocString(node)
            )
        }

        node.type == PyElementTypes.FUNCTION_DECLARATION -> {
            CodeBlock(
                CodeBlockType.FUNCTION,
                getIdentifier(node),
                getDeclaration(node) ?: return null,
                "",
                getBody(node),
                getDocString(node)
            )
        }

        node.isAssignmentExpression() -> {
            // Only direct children are searched, so a lambda nested deeper in the assignment, for
            // example inside a call, is not found.
            val lambdaExpression = node.children().find { it.type == PyElementTypes.LAMBDA_EXPRESSION }
            if (lambdaExpression != null && getDeclaration(lambdaExpression) != null) {
                CodeBlock(
                    CodeBlockType.FUNCTION,
                    getIdentifier(lambdaExpression),
                    getDeclaration(lambdaExpression) ?: return null,
                    "",
                    getBody(lambdaExpression),
                    getDocString(lambdaExpression),
                )
            } else {
                null
            }
        }

        else -> null
    }
    }

    /**
     * For a class, nested blocks are searched inside its STATEMENT_LIST child, and the class node
     * itself is used when no such child exists. Any other node is passed through unchanged.
     */
    override fun collectChildCodeBlockNodes(node: SyntaxNode): Sequence<SyntaxNode> {
        val contentToFindFunctionsForKClass =
            if (node.type == PyElementTypes.CLASS_DECLARATION) {
                node.findFirstChild { it.type == PyElementTypes.STATEMENT_LIST } ?: node
            } else {
                node
            }

        return super.collectChildCodeBlockNodes(contentToFindFunctionsForKClass)
    }

    /**
     * The header keeps the colon token: for def f(x): pass it covers def, f, the parameter list
     * and the colon. When no colon exists, every child is taken.
     */
    private fun getDeclaration(node: SyntaxNode): CodeElement? {
        return node.children()
            .takeWhileInclusive { it.type != PyTokenTypes.COLON }
            .toCodeElement()
            ?.fixMissingIndentationAtFirstLine()
    }

    // Like takeWhile, but also yields the first element that fails the predicate
    private fun Sequence<SyntaxNode>.takeWhileInclusive(predicate: (SyntaxNode) -> Boolean) = sequence {
        for (x in this@takeWhileInclusive) {
            yield(x)
            if (!predicate(x)) {
                break
            }
        }
    }

    /**
     * Only a string literal inside the first expression statement of the body is considered, and
     * its DOCSTRING child is the one converted. Any missing step along the way returns null.
     */
    private fun getDocString(node: SyntaxNode): CodeElement? {
        val statementList = node.findFirstChild { it.type == PyElementTypes.STATEMENT_LIST } ?: return null
        val documentationStatement =
            statementList.findFirstChild { it.type == PyElementTypes.EXPRESSION_STATEMENT } ?: return null
        val stringLiteral =
            documentationStatement.findFirstChild { it.type == PyElementTypes.STRING_LITERAL_EXPRESSION } ?: return null
        return stringLiteral.firstChildToCodeElement(PyTokenTypes.DOCSTRING)?.fixMissingIndentationAtFirstLine()
    }

    private fun SyntaxNode.isAssignmentExpression() =
        this.type == PyElementTypes.ASSIGNMENT_STATEMENT || this.type == PyElementTypes.ASSIGNMENT_EXPRESSION

    /**
     * The first line is given the smallest indent among the later non-blank lines. For example,
     * with lines "class A:", "        x = 1" and "    y = 2", the minimum is 4, so the result
     * starts with four spaces. Single-line text gets an indent of 0, which only strips its leading
     * whitespace. The original offset is kept.
     */
    private fun CodeElement.fixMissingIndentationAtFirstLine(): CodeElement {
        val lines = this.text.lines()
        val minIndentOfTheRest = lines.asSequence()
            .drop(1)
            .filter { it.isNotBlank() }
            .minOfOrNull {
                // Blank lines were filtered out above, so every line here contains a
                // non-whitespace character, and indexOfFirst never returns -1.
                val indentIndex = it.indexOfFirst { !it.isWhitespace() }
                maxOf(indentIndex, 0)
            } ?: 0

        val text = lines.mapIndexed { ind, line ->
            if (ind == 0) {
                " ".repeat(minIndentOfTheRest) + line.trimStart()
            } else {
                line
            }
        }.joinToString("\n")
        return CodeElement(text, this.offset)
    }

    /**
     * Everything after the first colon forms the body. When there is no colon, dropWhile consumes
     * every child, and the body is built from an empty sequence.
     */
    private fun getBody(node: SyntaxNode) =
        node.children()
            .dropWhile { it.type != PyTokenTypes.COLON }
            .drop(1)
            .toCodeElement()

    private fun getIdentifier(node: SyntaxNode): CodeElement? = getIdentifier(node, PyTokenTypes.IDENTIFIER)

    companion object {
        private val assignmentNodeTypes = syntaxElementTypeSetOf(
            PyElementTypes.ASSIGNMENT_EXPRESSION,
            PyElementTypes.ASSIGNMENT_STATEMENT
        )

        private val ignoredTypes = syntaxElementTypeSetOf(
            PyElementTypes.IMPORT_STATEMENT,
            PyElementTypes.FROM_IMPORT_STATEMENT,
        )

        // Assignments are matched so that extractCodeBlock can look for a lambda among their
        // children.
        private val matchedTypes = syntaxElementTypeSetOf(
            PyElementTypes.CLASS_DECLARATION,
            PyElementTypes.FUNCTION_DECLARATION,
            PyElementTypes.LAMBDA_EXPRESSION
        ) + assignmentNodeTypes
    }
}
