/*
 * Turns JavaScript syntax nodes into CodeBlock records for classes and functions, each split into
 * a declaration, an optional body and an optional doc comment. The PsiCodeBlockProvider base
 * receives hooks that flag nodes to skip or to match, build a block from a matched node, and pick
 * the child nodes of a class expression. Class and function declarations are cut at the opening
 * brace or block statement. Var, expression and field statements count as blocks only when their
 * binding holds a function or class expression. A node that is neither top-level nor nested only
 * inside classes yields no block.
 */
package ai.grazie.code.features.javascript.codeblock

import ai.grazie.code.features.common.resolve.plus
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.model.CodeBlockType
import ai.grazie.code.insight.model.CodeElement
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.insight.psi.getTextAsStr
import ai.grazie.code.insight.psi.codeblock.PsiCodeBlockProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider

import fleet.com.intellij.lang.javascript.JSElementTypes.ASSIGNMENT_EXPRESSION
import fleet.com.intellij.lang.javascript.JSElementTypes.CLASS
import fleet.com.intellij.lang.javascript.JSElementTypes.CLASS_EXPRESSION
import fleet.com.intellij.lang.javascript.JSElementTypes.DEFINITION_EXPRESSION
import fleet.com.intellij.lang.javascript.JSElementTypes.DOC_COMMENT
import fleet.com.intellij.lang.javascript.JSElementTypes.EXPRESSION_STATEMENT
import fleet.com.intellij.lang.javascript.JSElementTypes.FIELD
import fleet.com.intellij.lang.javascript.JSElementTypes.FIELD_STATEMENT
import fleet.com.intellij.lang.javascript.JSElementTypes.FUNCTION_DECLARATION
import fleet.com.intellij.lang.javascript.JSElementTypes.FUNCTION_EXPRESSION
import fleet.com.intellij.lang.javascript.JSElementTypes.IMPORT_STATEMENT
import fleet.com.intellij.lang.javascript.JSElementTypes.OBJECT_LITERAL_EXPRESSION
import fleet.com.intellij.lang.javascript.JSElementTypes.PACKAGE_STATEMENT
import fleet.com.intellij.lang.javascript.JSElementTypes.VARIABLE
import fleet.com.intellij.lang.javascript.JSElementTypes.VAR_STATEMENT
import fleet.com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider
import fleet.com.intellij.lang.javascript.JSFileElementTypes.FILE
import fleet.com.intellij.lang.javascript.JSTokenTypes.IDENTIFIER
import fleet.com.intellij.lang.javascript.JSTokenTypes.LBRACE
import fleet.com.intellij.lang.javascript.JSTokenTypes.WHITE_SPACE
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild

internal class PsiJavaScriptCodeBlockProvider<Path>(
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>
) : PsiCodeBlockProvider<Path>(documentProvider, syntaxNodeProvider, Language.javaScript) {
    companion object {
        /**
         * Statement kinds that can wrap a function or class expression; isFunctionExpression and
         * isClassExpression require one of these.
         */
        private val expressionNodeTypes = TokenSet.create(
            VAR_STATEMENT,
            EXPRESSION_STATEMENT,
            FIELD_STATEMENT,
        )

        /**
         * Child kinds of such a statement that hold the bound value; binding() returns the first
         * child of one of these kinds.
         */
        private val bindingNodeTypes = TokenSet.create(
            ASSIGNMENT_EXPRESSION,
            VARIABLE,
            FIELD,
        )

        /**
         * Import and package statements and object literals are reported as ignored through
         * isIgnoredNode.
         */
        private val ignoredTypes = TokenSet.create(
            IMPORT_STATEMENT,
            PACKAGE_STATEMENT,
            OBJECT_LITERAL_EXPRESSION
        )

        /**
         * Every var, expression or field statement matches here, even one with no function or
         * class inside; extractCodeBlock then returns null for it.
         */
        private val matchedTypes = TokenSet.create(
            CLASS,
            FUNCTION_DECLARATION,
        ) + expressionNodeTypes

        /**
         * Set only when a body exists, so a block with no body also has a null delimiter.
         */
        private const val DELIMITER = " "
    }

    override fun isIgnoredNode(node: SyntaxNode): Boolean = elementTypeIn(node, ignoredTypes)

    override fun isMatchedNode(node: SyntaxNode): Boolean = elementTypeIn(node, matchedTypes)

    override fun extractCodeBlock(node: SyntaxNode): CodeBlock? {
        // For example, a function declared inside another function's body fails both checks and
        // gives null.
        if (!isTopLevel(node) && !declaredWithinReachableClass(node))
            return null
        return when {
            // getClassBody is evaluated twice, once to decide the delimiter and once for the body
            // itself.
            node.type == CLASS -> getClassDeclaration(node)?.let { declaration ->
                CodeBlock(
                    CodeBlockType.CLASS,
                    getIdentifier(node),
                    declaration,
                    delimiter = getClassBody(node)?.let { DELIMITER },
                    body = getClassBody(node),
                    documentation = firstChildToCodeElement(node, DOC_COMMENT),
                )
            }

            // Children are split at the first block statement: for a function f(a) { return a }
            // preceded by a doc comment, the declaration is function f(a), the body is { return a
            // }, and the doc comment goes to documentation.
            node.type == FUNCTION_DECLARATION -> trimWhitespaces(
                removeComment(
                    node.children().takeWhile { !isBlockStatement(it) }
                )
            ).toCodeElement()?.let { declaration ->
                val body = trimWhitespaces(
                    node.children().dropWhile { !isBlockStatement(it) }
                ).toCodeElement()
                CodeBlock(
                    CodeBlockType.FUNCTION,
                    getIdentifier(node),
                    declaration,
                    delimiter = body?.let { DELIMITER },
                    body = body,
                    documentation = firstChildToCodeElement(node, DOC_COMMENT),
                )
            }

            // The return null inside the let leaves extractCodeBlock itself; a statement like
            // obj.g = function () {} is named from its assignment target, while const g = function
            // () {} is named from its VARIABLE.
            isFunctionExpression(node) -> {
                getFunctionExpressionDeclaration(node)?.let { declaration ->
                    val functionExpression = binding(node)?.findFirstChild(FUNCTION_EXPRESSION)
                        ?: return null
                    val body = trimWhitespaces(
                        functionExpression.children().dropWhile { !isBlockStatement(it) },
                    ).toCodeElement()

                    CodeBlock(
                        CodeBlockType.FUNCTION,
                        if (isAssignmentExpression(node))
                            getAssignmentIdentifier(node)
                        else
                            getExpressionIdentifier(node),
                        declaration,
                        delimiter = body?.let { DELIMITER },
                        body = body,
                        documentation = firstChildToCodeElement(node, DOC_COMMENT),
                    )
                }
            }

            // The declaration comes from the statement, but the body is taken from the nested
            // CLASS_EXPRESSION node, since that node owns the braces.
            isClassExpression(node) -> {
                getClassExpressionDeclaration(node)?.let { declaration ->
                    val classNode = binding(node)?.findFirstChild(CLASS_EXPRESSION)
                        ?: return null
                    CodeBlock(
                        CodeBlockType.CLASS,
                        if (isAssignmentExpression(node))
                            getAssignmentIdentifier(node)
                        else
                            getExpressionIdentifier(node),
                        declaration,
                        delimiter = getClassBody(classNode)?.let { DELIMITER },
                        body = getClassBody(classNode),
                        documentation = firstChildToCodeElement(node, DOC_COMMENT),
                    )
                }
            }

            else -> null
        }
    }

    /**
     * For a class-expression statement the members live under the CLASS_EXPRESSION node, so its
     * children are filtered directly; otherwise, or when no class node is found, the base
     * collection is used.
     */
    override fun collectChildCodeBlockNodes(node: SyntaxNode): Sequence<SyntaxNode> =
        if (isClassExpression(node)) {
            binding(node)?.findFirstChild(CLASS_EXPRESSION)?.let { classNode ->
                classNode.children().filter {
                    elementTypeIn(it, matchedTypes) || isClassExpression(it) || isFunctionExpression(it)
                }
            } ?: super.collectChildCodeBlockNodes(node)
        } else super.collectChildCodeBlockNodes(node)

    private fun binding(node: SyntaxNode): SyntaxNode? = node.findFirstChild { elementTypeIn(it, bindingNodeTypes) }

    /**
     * Only direct children of the FILE node count as top-level.
     */
    private fun isTopLevel(node: SyntaxNode): Boolean =
        node.parent()?.type == FILE

    /**
     * Walks up to FILE, drops the node itself and the FILE entry, then requires every remaining
     * ancestor to be a class or class expression.
     */
    private fun declaredWithinReachableClass(node: SyntaxNode): Boolean {
        val ancestors = generateSequence(node) {
            if (it.type == FILE) null
            // skip the binding and statement that wrap a class expression
            else if (it.type == CLASS_EXPRESSION)
                // Three steps up pass the binding and the statement and land on the statement's
                // parent.
                it.parent()?.parent()?.parent()
            else it.parent()
        }
            .drop(1)
            .toList()
            .dropLast(1)

        // An empty list means no class encloses the node, so it is not treated as a class member.
        if (ancestors.isEmpty())
            return false
        return ancestors.all { ancestor ->
            elementTypeIn(
                ancestor,
                TokenSet.create(
                    CLASS,
                    CLASS_EXPRESSION
                )
            )
        }
    }

    /**
     * True only for a statement whose binding contains a FUNCTION_EXPRESSION; a plain const x = 1
     * is false.
     */
    private fun isFunctionExpression(node: SyntaxNode): Boolean =
        elementTypeIn(node, expressionNodeTypes)
                && binding(node)?.let { it.findFirstChild(FUNCTION_EXPRESSION) != null } ?: false

    private fun isClassExpression(node: SyntaxNode): Boolean =
        elementTypeIn(node, expressionNodeTypes)
                && binding(node)?.let { it.findFirstChild(CLASS_EXPRESSION) != null } ?: false

    /**
     * The set of block-statement kinds comes from JSExtendedLanguagesTokenSetProvider and marks
     * where a function body starts.
     */
    private fun isBlockStatement(node: SyntaxNode): Boolean =
        elementTypeIn(node, JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS)

    /**
     * Names a var or field statement by the IDENTIFIER of its first VARIABLE or FIELD child.
     */
    private fun getExpressionIdentifier(node: SyntaxNode): CodeElement? {
        val expectedAssignmentNodeTypes = TokenSet.create(VARIABLE, FIELD)
        return node
            .findFirstChild {
                elementTypeIn(it, expectedAssignmentNodeTypes)
            }
            ?.let(::getIdentifier)
    }

    /**
     * Uses the whole text and start offset of the DEFINITION_EXPRESSION, so a.b.c = function () {}
     * is named a.b.c.
     */
    private fun getAssignmentIdentifier(node: SyntaxNode): CodeElement? =
        node.findFirstChild(ASSIGNMENT_EXPRESSION)?.let {
            it.findFirstChild(DEFINITION_EXPRESSION)?.let { elementNode ->
                CodeElement(getTextAsStr(elementNode), getStartOffsetAsInt(elementNode))
            }
        }

    /**
     * Joins the statement's leading children without doc comments, the binding's children before
     * the class expression, and the class expression's children before the brace: const A = class
     * extends B {} becomes const A = class extends B.
     */
    private fun getClassExpressionDeclaration(node: SyntaxNode): CodeElement? {
        if (elementTypeIn(node, expressionNodeTypes)) {
            return binding(node)?.let { binding ->
                removeComment(node.children().takeWhile { !elementTypeIn(it, bindingNodeTypes) }) +
                        binding.children().takeWhile { it.type != CLASS_EXPRESSION } +
                        (binding.findFirstChild(CLASS_EXPRESSION)?.let { classExpressionNode ->
                            classExpressionNode.children().takeWhile { it.type != LBRACE }
                        } ?: return null)
            }?.let {
                trimWhitespaces(it).toCodeElement()
            }
        }
        return null
    }

    private fun getFunctionExpressionDeclaration(node: SyntaxNode): CodeElement? {
        if (elementTypeIn(node, expressionNodeTypes)) {
            return binding(node)?.let { binding ->
                removeComment(node.children().takeWhile { !elementTypeIn(it, bindingNodeTypes) }) +
                        binding.children().takeWhile { it.type != FUNCTION_EXPRESSION } +
                        (binding.findFirstChild(FUNCTION_EXPRESSION)?.let { functionExpressionNode ->
                            functionExpressionNode.children().takeWhile { !isBlockStatement(it) }
                        } ?: return null)
            }?.let {
                trimWhitespaces(it).toCodeElement()
            }
        }
        return null
    }

    /**
     * The body runs from the first brace to the last non-whitespace child; without a brace there
     * is no body.
     */
    private fun getClassBody(node: SyntaxNode): CodeElement? {
        val childSequence = node.children()
        return if (childSequence.any { it.type == LBRACE })
            trimWhitespaces(
                childSequence.dropWhile { it.type != LBRACE }
            ).toCodeElement()
        else null
    }

    /**
     * Doc comments are dropped before trimming, so whitespace left between the comment and the
     * class keyword is trimmed as leading whitespace.
     */
    private fun getClassDeclaration(node: SyntaxNode): CodeElement? = trimWhitespaces(
        removeComment(
            node.children().takeWhile { it.type != LBRACE }
        )
    ).toCodeElement()

    /**
     * Only expression statements can be assignments; var and field statements are named through
     * getExpressionIdentifier instead.
     */
    private fun isAssignmentExpression(node: SyntaxNode): Boolean =
        node.type == EXPRESSION_STATEMENT &&
                node.findFirstChild(ASSIGNMENT_EXPRESSION) != null

    private fun getIdentifier(node: SyntaxNode): CodeElement? = getIdentifier(node, IDENTIFIER)

    /**
     * Only leading and trailing whitespace nodes are removed; the list is materialized so the
     * trailing run can be dropped, and inner whitespace stays.
     */
    private fun trimWhitespaces(sequence: Sequence<SyntaxNode>): Sequence<SyntaxNode> =
        sequence
            .dropWhile { it.type == WHITE_SPACE }
            .toList()
            .dropLastWhile { it.type == WHITE_SPACE }
            .asSequence()

    /**
     * Removes DOC_COMMENT nodes anywhere in the sequence; other comment kinds are kept.
     */
    private fun removeComment(sequence: Sequence<SyntaxNode>): Sequence<SyntaxNode> =
        sequence.filter { it.type != DOC_COMMENT }
}
