/*
 * Parses Java, Kotlin or Python source into a syntax tree and answers position-based queries over
 * it: the identifier or call at an offset, the declaration whose name sits at given offsets, the
 * enclosing class name, and the calls beneath a node. A caller first builds a tree with getAst,
 * which yields null for any other language, then passes that tree and the same language to the
 * lookups. Nodes are matched by start and end offsets rather than by identity, so an identifier
 * found by one lookup can locate its declaration in the same tree. For unsupported languages each
 * lookup returns null, false or an empty sequence.
 */
package ai.grazie.code.features.resolve.ml.utils

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.model.Language
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.parsing.builder.parse
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.descendantsByOffset
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

fun getAst(text: String, language: Language): SyntaxNode? {
    return when (language) {
        Language.java -> {
            JavaPsiParser() parse text
        }

        Language.kotlin -> {
            KotlinPsiParser() parse text
        }

        Language.python -> {
            PythonPsiParser() parse text
        }

        else -> {
            null
        }
    }
}

fun getIdentifierAtOffset(ast: SyntaxNode, language: Language, offset: Int): SyntaxNode? {
    // The first node reported at the offset that is an identifier token of the given language is
    // returned; other languages match nothing, giving null.
    return ast.descendantsByOffset(offset).find {
        when (language) {
            Language.java -> it.type == JavaTokenType.IDENTIFIER
            Language.kotlin -> it.type == KtTokens.IDENTIFIER
            Language.python -> it.type == PyTokenTypes.IDENTIFIER
            else -> false
        }
    }
}

fun getCallUnderCaret(ast: SyntaxNode, language: Language, caretOffset: Int): SyntaxNode? {
    return ast
        .descendantsByOffset(caretOffset)
        .find {
            when (language) {
                Language.java -> it.type == JavaElementType.METHOD_CALL_EXPRESSION
                Language.kotlin -> it.type == KtNodeTypes.CALL_EXPRESSION
                Language.python -> it.type == PyElementTypes.CALL_EXPRESSION
                else -> false
            }
        }
}

fun getMethodDeclarationNode(
    ast: SyntaxNode,
    language: Language,
    definitionIdentifier: SyntaxNode?
): SyntaxNode? {
    // Without an identifier there are no offsets to compare, so every language returns null here.
    if (definitionIdentifier == null) return null
    return when (language) {
        // A Java method matches when its first identifier child spans exactly the offsets of
        // definitionIdentifier; a method with no identifier child counts as no match.
        Language.java -> ast.descendants()
            .filter { it.type == JavaElementType.METHOD }
            .find { method ->
                method
                    .findFirstChild(JavaTokenType.IDENTIFIER)
                    ?.let { node ->
                        node.startOffset == definitionIdentifier.startOffset &&
                                node.endOffset == definitionIdentifier.endOffset
                    } ?: false
            }

        Language.kotlin -> ast.descendants()
            .filter { it.type == KtNodeTypes.FUN }
            .find { method ->
                method
                    .findFirstChild(KtTokens.IDENTIFIER)
                    ?.let { node ->
                        node.startOffset == definitionIdentifier.startOffset &&
                                node.endOffset == definitionIdentifier.endOffset
                    } ?: false
            } ?: run {
            // When no Kotlin function matches, the identifier's parent is searched for a primary
            // constructor, so a class name resolves to that constructor, or to null if the class
            // has none.
            val parentNode = definitionIdentifier.parent()
            parentNode?.findFirstChild { node ->
                node.type == KtNodeTypes.PRIMARY_CONSTRUCTOR
            }
        }

        // Candidates are functions, classes and targets whose parent also holds a lambda, as in f
        // = lambda x: x; a candidate matches when any direct identifier child spans the definition
        // offsets.
        Language.python -> ast.descendants().filter { node ->
            when {
                node.type == PyElementTypes.FUNCTION_DECLARATION || node.type == PyElementTypes.CLASS_DECLARATION -> {
                    true
                }

                // a target that is assigned a lambda
                node.type == PyElementTypes.TARGET_EXPRESSION -> {
                    val funcNode = node.parent()
                    funcNode?.children()?.any { it.type == PyElementTypes.LAMBDA_EXPRESSION } ?: false
                }

                else -> false
            }
        }.find { method ->
            method
                .children()
                .any { node ->
                    node.type == PyTokenTypes.IDENTIFIER && node.startOffset == definitionIdentifier.startOffset && node.endOffset == definitionIdentifier.endOffset
                }
        }

        else -> null
    }
}

fun getClassIdentifier(methodDeclarationNode: SyntaxNode): String {
    // One level up, plus one more past a Kotlin class body or Python statement list, must be a
    // class, so only direct members get a name and deeper nesting gives "".
    var parentClassNode = methodDeclarationNode.parent()
    if (parentClassNode?.type == KtNodeTypes.CLASS_BODY || parentClassNode?.type == PyElementTypes.STATEMENT_LIST) {
        parentClassNode = parentClassNode?.parent()
    }
    if (parentClassNode?.type == KtNodeTypes.CLASS || parentClassNode?.type == JavaElementType.CLASS || parentClassNode?.type == PyElementTypes.CLASS_DECLARATION) {
        parentClassNode
            ?.findFirstChild {
                // Token types of all three languages are tested together because no language is
                // passed in; the return inside also ends the function.
                it.type == KtTokens.IDENTIFIER || it.type == JavaTokenType.IDENTIFIER || it.type == PyTokenTypes.IDENTIFIER
            }?.also { idNode -> return idNode.text.toString() }
    }
    return ""
}

/**
 * Collects every call node below node, including calls nested inside other calls' arguments.
 */
fun getFunctionsCalls(node: SyntaxNode, language: Language): Sequence<SyntaxNode> {
    return when (language) {
        Language.java -> {
            node.descendants().filter { it.type == JavaElementType.METHOD_CALL_EXPRESSION }
        }

        Language.kotlin -> {
            node.descendants().filter { it.type == KtNodeTypes.CALL_EXPRESSION }
        }

        Language.python -> {
            node.descendants().filter { it.type == PyElementTypes.CALL_EXPRESSION }
        }

        else -> emptySequence()
    }
}
