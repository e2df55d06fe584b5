/*
 * Extracts the text of a call's receiver from a syntax tree, with one branch per language: Java
 * reads the node's first child, Kotlin climbs to the grandparent expression, and Python reads an
 * identifier before the dot. Any shape that matches no branch ends in an empty string.
 */
package ai.grazie.code.features.resolve.ml.utils

import ai.grazie.code.files.model.Language
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.org.jetbrains.kotlin.KtNodeTypes

/**
 * Returns the text of the object a call is made on, or an empty string if it cannot be determined.
 */
internal fun getObjectIdentifier(node: SyntaxNode, language: Language): String {
    if (language == Language.java) {
        if (node.children().toList().isNotEmpty()) {
            var objIdentifier = node.children().first()
            // Only a reference expression counts; for a.b.c the loop keeps taking the last child
            // until no dot remains, yielding c.
            if (objIdentifier.type == JavaElementType.REFERENCE_EXPRESSION) {
                // Follow qualified references down to their last segment
                while (objIdentifier.findFirstChild { it.type == JavaTokenType.DOT } != null) {
                    objIdentifier = objIdentifier.children().last()
                }
                return objIdentifier.text.toString()
            }
        }
    } else if (language == Language.kotlin) {
        // Assumes the node sits two levels below the qualified expression; a missing grandparent
        // falls through to the empty result.
        val dotQualifiedExpr = node.parent()?.parent()
        if (dotQualifiedExpr != null && dotQualifiedExpr.children().toList().isNotEmpty()) {
            var child = dotQualifiedExpr.children().first()
            // Unwrap nested dot-qualified expressions, stepping into the receiver when the selector is a call
            while (child.type == KtNodeTypes.DOT_QUALIFIED_EXPRESSION) {
                // For (a.b()).c the receiver a.b() ends in a call, so its first child a is kept;
                // otherwise the selector is kept.
                if (child.children().last().type == KtNodeTypes.CALL_EXPRESSION) {
                    child = child.children().first()
                } else {
                    child = child.children().last()
                }
            }
            return child.text.toString()
        }
    }
    if (language == Language.python) {
        if (node.children().toList().isNotEmpty()) {
            val preDotExpr = node.children().first()
            // A receiver that is itself a call, such as f().g(), yields the empty string.
            if (preDotExpr.type != PyElementTypes.CALL_EXPRESSION) {
                val idNode = preDotExpr.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }
                if (idNode != null) {
                    return idNode.text.toString()
                }
            }
        }
    }
    return ""
}
