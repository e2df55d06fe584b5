/*
 * Turns Python syntax nodes into text declarations for indexing. It handles class and function
 * declarations, reached through their name identifiers, and runs of consecutive top-level
 * statements under a DUMMY_HOLDER node. The parser comes from the base class through the factory
 * passed in the constructor, and extractDeclarationsFromNode is the per-node entry point. With
 * params.withBody set, a declaration covers the whole class or function node. Without it,
 * getDeclarationForClass or getDeclarationForFunction trims the declaration to its signature
 * through childrenUntilStatementBreak and convertToDeclaration. Top-level statement runs are
 * emitted only when withBody is set.
 */
package ai.grazie.code.indexing.chunk.python

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase

import fleet.com.intellij.psi.TokenType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.PythonPsiParser

class PythonCodeDeclarationExtractor<Path>(languageProvider: LanguageProvider<Path>) : CodeDeclarationExtractorBase<Path>(
    languageProvider = languageProvider,
    psiParserFactory = { PythonPsiParser() }
) {
    override val languages: Set<Language> = setOf(Language.python)

    override fun extractDeclarationsFromNode(
        node: SyntaxNode,
        fileContent: String,
        params: CodeDeclarationExtractor.Parameters
    ): Sequence<CodeDeclarationExtractor.Declaration> =
        buildList {
            when (node.type) {
                // A declaration is picked up through its name token; identifiers whose parent is
                // not a class or function declaration yield nothing.
                PyTokenTypes.IDENTIFIER -> {
                    val parent = node.parent() ?: return@buildList
                    if (parent.type in listOf(PyElementTypes.CLASS_DECLARATION, PyElementTypes.FUNCTION_DECLARATION)) {
                        if (params.withBody) {
                            add(
                                CodeDeclarationExtractor.Declaration(
                                    range = parent.startOffset.toInt().toUInt()..parent.endOffset.toInt().toUInt(),
                                    text = fileContent.substring(parent.startOffset.toInt(), parent.endOffset.toInt())
                                )
                            )
                        } else {
                            // Both helpers are called because each returns null unless the parent
                            // has its own type, so at most one of them adds a declaration.
                            getDeclarationForClass(fileContent, parent)?.let(::add)
                            getDeclarationForFunction(fileContent, parent)?.let(::add)
                        }
                    }
                }
                TokenType.DUMMY_HOLDER -> {
                    if (params.withBody) {
                        val declarations = mutableListOf<CodeDeclarationExtractor.Declaration>()

                        // currentStart and currentEnd bound the run being collected, and a run
                        // counts as open only when both are non-null. A LINE_BREAK only moves
                        // currentEnd, so it extends an open run and the run's text ends with the
                        // break after its last statement; a break seen before any statement is
                        // ignored by the both-non-null checks.
                        var currentStart: SyntaxNode? = null
                        var currentEnd: SyntaxNode? = null
                        for (topLevelNode in node.children()) {
                            if (topLevelNode.type in listOf(
                                    PyElementTypes.EXPRESSION_STATEMENT,
                                    PyElementTypes.ASSIGNMENT_STATEMENT,
                                    PyElementTypes.FOR_STATEMENT
                                )
                            ) {
                                if (currentStart == null) {
                                    currentStart = topLevelNode
                                }
                                currentEnd = topLevelNode
                                continue
                            } else if (topLevelNode.type == PyTokenTypes.LINE_BREAK) {
                                currentEnd = topLevelNode
                                continue
                            }

                            // Any other node type closes the open run. Example: `a = 1`,
                            // LINE_BREAK, `print(a)`, LINE_BREAK, then a function declaration
                            // yields one declaration from the start of `a = 1` through the second
                            // break, and the function itself adds nothing here.
                            if (currentStart != null && currentEnd != null) {
                                declarations.add(
                                    CodeDeclarationExtractor.Declaration(
                                        range = currentStart.startOffset.toInt().toUInt()..currentEnd.endOffset.toInt().toUInt(),
                                        text = fileContent.substring(
                                            currentStart.startOffset.toInt(), currentEnd.endOffset.toInt()
                                        )
                                    )
                                )
                                currentStart = null
                                currentEnd = null
                            }
                        }

                        // Flushes a run that reaches the last child, since the loop only closes
                        // runs when a non-matching node follows.
                        if (currentStart != null && currentEnd != null) {
                            declarations.add(
                                CodeDeclarationExtractor.Declaration(
                                    range = currentStart.startOffset.toInt().toUInt()..currentEnd.endOffset.toInt().toUInt(),
                                    text = fileContent.substring(
                                        currentStart.startOffset.toInt(), currentEnd.endOffset.toInt()
                                    )
                                )
                            )
                        }

                        addAll(declarations)
                    }
                }
                else -> {}
            }
        }.asSequence()

    private fun getDeclarationForClass(text: String, node: SyntaxNode): CodeDeclarationExtractor.Declaration? {
        if (node.type != PyElementTypes.CLASS_DECLARATION) return null

        // Null when no child precedes a STATEMENT_BREAK, in which case no declaration is produced.
        var signatureChildren = childrenUntilStatementBreak(node) ?: return null
        if (signatureChildren.last().type == PyTokenTypes.COLON) {
            // remove trailing colon
            signatureChildren = signatureChildren.dropLast(1)
        }

        return convertToDeclaration(signatureChildren, text)
    }

    private fun getDeclarationForFunction(text: String, node: SyntaxNode): CodeDeclarationExtractor.Declaration? {
        if (node.type != PyElementTypes.FUNCTION_DECLARATION) return null

        // Unlike the class case, a trailing colon is kept in the signature.
        val signatureChildren = childrenUntilStatementBreak(node) ?: return null
        return convertToDeclaration(signatureChildren, text)
    }

    private fun convertToDeclaration(
        signatureChildren: List<SyntaxNode>,
        text: String
    ): CodeDeclarationExtractor.Declaration? {
        // The range is inclusive and ends one before the last child's end offset. Example:
        // children spanning offsets 10 to 25 give 10..24 and the 15 characters at those offsets.
        val signatureRange = UIntRange(
            signatureChildren.first().startOffset.toInt().toUInt(),
            signatureChildren.last().endOffset.toInt().toUInt() - 1u
        )
        // Empty when the last end offset minus one falls below the first start offset, as with
        // zero-width children.
        if (signatureRange.isEmpty()) {
            return null
        }
        return CodeDeclarationExtractor.Declaration(
            range = signatureRange,
            text = text.substring(IntRange(signatureRange.first.toInt(), signatureRange.last.toInt()))
        )
    }

    private fun childrenUntilStatementBreak(node: SyntaxNode): List<SyntaxNode>? {
        // Takes children up to, but not including, the first STATEMENT_BREAK; an empty result
        // becomes null so callers can return early with ?:.
        return node.children().takeWhile { it.type != PyTokenTypes.STATEMENT_BREAK }.toList().takeIf { it.isNotEmpty() }
    }
}
