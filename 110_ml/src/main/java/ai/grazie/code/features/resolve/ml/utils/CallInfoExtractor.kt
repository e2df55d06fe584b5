/*
 * Builds a CallInfo from a call-expression syntax node for Java, Kotlin or Python, returning null
 * for other languages or when the callee reference or its identifier is missing. Each branch hands
 * the argument-list child to ArgumentsInfoExtractor, using an empty list if there is none. It
 * takes the function name from the reference and calls getObjectIdentifier only for qualified
 * calls, otherwise using an empty string.
 */
package ai.grazie.code.features.resolve.ml.utils

import ai.grazie.code.files.model.Language

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

object CallInfoExtractor {
    // Extract call info from function call node
    fun extract(node: SyntaxNode, language: Language): CallInfo? {
        when (language){
            Language.java -> {
                val referenceExpr = node.findFirstChild { it.type == JavaElementType.REFERENCE_EXPRESSION } ?: return null
                // Java's argument list is matched by a type name containing EXPRESSION_LIST, not
                // an exact element type, so any child type with that text qualifies.
                val arguments = node.findFirstChild { it.type.toString().contains("EXPRESSION_LIST") }?.let {
                    ArgumentsInfoExtractor.extract(it, language)
                } ?: emptyList()
                // The last identifier is taken, so for a qualified reference such as a.b.foo the
                // name is foo.
                val functionName = referenceExpr.findLastChild { it.type == JavaTokenType.IDENTIFIER }?.text?.toString() ?: return null
                // Java keeps the qualifier inside the reference expression, so a DOT child there
                // marks a call on an object.
                val isDotCall = referenceExpr.findFirstChild { it.type == JavaTokenType.DOT } != null
                val objectIdentifier = if (isDotCall) getObjectIdentifier(referenceExpr, language) else ""
                return CallInfo(functionName, arguments, objectIdentifier)
            }
            Language.kotlin -> {
                val referenceExpr = node.findFirstChild { it.type == KtNodeTypes.REFERENCE_EXPRESSION } ?: return null
                val arguments = node.findFirstChild { it.type == KtNodeTypes.VALUE_ARGUMENT_LIST }?.let {
                    ArgumentsInfoExtractor.extract(it, language)
                } ?: emptyList()
                val functionName = referenceExpr.findLastChild { it.type == KtTokens.IDENTIFIER }?.text?.toString() ?: return null
                // Kotlin puts the receiver in the parent DOT_QUALIFIED_EXPRESSION, so the call
                // counts as dotted only when it is not the parent's first child. In obj.foo() it
                // is the selector, but in foo().bar it is the receiver and gets an empty
                // identifier.
                val isDotCall = node.parent()?.let { parent ->
                    parent.type == KtNodeTypes.DOT_QUALIFIED_EXPRESSION && parent.findFirstChild { true } != node
                } == true
                val objectIdentifier = if (isDotCall) getObjectIdentifier(referenceExpr, language) else ""
                return CallInfo(functionName, arguments, objectIdentifier)
            }
            Language.python -> {
                val referenceExpr = node.findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION } ?: return null
                val arguments = node.findFirstChild { it.type == PyElementTypes.ARGUMENT_LIST }?.let {
                    ArgumentsInfoExtractor.extract(it, language)
                } ?: emptyList()
                val functionName = referenceExpr.findLastChild { it.type == PyTokenTypes.IDENTIFIER }?.text?.toString() ?: return null
                // Like Java, Python detects a qualified call by a DOT directly under the
                // reference.
                val isDotCall = referenceExpr.findFirstChild { it.type == PyTokenTypes.DOT } != null
                val objectIdentifier = if (isDotCall) getObjectIdentifier(referenceExpr, language) else ""
                return CallInfo(functionName, arguments, objectIdentifier)
            }
            else -> return null
        }
    }
}
