/*
 * Supplies the Kotlin parser and the per-node check that
 * DocumentationTargetSearchingSupportHandler uses to find documentation targets. For functions,
 * classes and properties, it pairs the declaration's name with the range of its KDoc. When there
 * is no KDoc child, it pairs the name with an empty range at the declaration's start instead.
 * Offsets become line positions against the same text that was parsed, and then lsp4j positions.
 */
package ai.grazie.code.lsp.server.languages.kotlin

import ai.grazie.code.files.model.toPosition
import ai.grazie.code.insight.psi.getEndOffsetAsInt
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.lsp.server.features.DocumentationTarget
import ai.grazie.code.lsp.server.features.DocumentationTargetSearchingSupportHandler
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService.Companion.toLspPosition

import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.kdoc.lexer.KDocTokens
import fleet.org.jetbrains.kotlin.lexer.KtTokens

import org.eclipse.lsp4j.Range

class KotlinDocumentationSupportHandler : DocumentationTargetSearchingSupportHandler() {
    override fun parse(documentText: CharSequence): SyntaxNode {
        return parse2(KotlinPsiParser(), documentText)
    }

    override fun findDocumentationTarget(node: SyntaxNode, documentText: CharSequence): DocumentationTarget? {
        return when (node.type) {
            KtNodeTypes.FUN, KtNodeTypes.CLASS, KtNodeTypes.PROPERTY -> {
                val identifierNode = node.findFirstChild(KtTokens.IDENTIFIER)

                val kdocCommentNode = node.findFirstChild(KDocTokens.KDOC)

                // A name is required in both branches. A declaration with KDoc but no identifier
                // child falls to the else branch and yields null.
                if (kdocCommentNode != null && identifierNode != null) {
                    // Both ends come from the KDoc node's own offsets, so the range covers the
                    // whole comment rather than the declaration.
                    val start = kdocCommentNode.getStartOffsetAsInt().toPosition(documentText)
                    val end = kdocCommentNode.getEndOffsetAsInt().toPosition(documentText)

                    DocumentationTarget(identifierNode.text.toString(), Range(start.toLspPosition(), end.toLspPosition()))
                } else {
                    // No KDoc yet: empty range at the start of the declaration
                    identifierNode?.let {
                        val start = node.getStartOffsetAsInt().toPosition(documentText)
                        val end = node.getStartOffsetAsInt().toPosition(documentText)

                        DocumentationTarget(identifierNode.text.toString(), Range(start.toLspPosition(), end.toLspPosition()))
                    }

                }
            }
            else -> null
        }
    }
}
