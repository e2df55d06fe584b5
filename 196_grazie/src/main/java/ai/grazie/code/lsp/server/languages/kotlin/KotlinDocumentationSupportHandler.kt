/*
 * Finds the Kotlin declaration to document at the caret. It parses the whole text, takes the leaf
 * at the selection's start and climbs parents to the first function, class or property node. The
 * name comes from that node's first IDENTIFIER child. The range spans the node's KDoc child when
 * there is one; otherwise it is empty, at the declaration's start.
 */
package ai.grazie.code.lsp.server.languages.kotlin

import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.insight.psi.getEndOffsetAsInt
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.lsp.server.features.BaseDocumentationSupportHandler
import ai.grazie.code.lsp.server.features.DocumentationParams
import ai.grazie.code.lsp.server.features.DocumentationTarget
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService

import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.kdoc.lexer.KDocTokens
import fleet.org.jetbrains.kotlin.lexer.KtTokens

import org.eclipse.lsp4j.Range

class KotlinDocumentationSupportHandler : BaseDocumentationSupportHandler() {
    override fun findNearestDocumentationTargetForCaret(documentationParams: DocumentationParams): DocumentationTarget? {
        val documentText = documentationParams.documentText
        val astNode = parse2(KotlinPsiParser(), documentText)
        val position = documentationParams.selectedRange
        var current = findLeaf(astNode, position.start)



        while (current != null) {
            val currentNodeType = current.type
            // Only FUN, CLASS and PROPERTY stop the climb; any other node type is passed over.
            if (currentNodeType == KtNodeTypes.FUN || currentNodeType == KtNodeTypes.CLASS || currentNodeType == KtNodeTypes.PROPERTY) {
                val ident = current.findFirstChild(KtTokens.IDENTIFIER)
                val kDoc = current.findFirstChild(KDocTokens.KDOC)

                // With a KDoc child, the range runs from its start offset to its end offset. If
                // there is no identifier, the branch falls through to return null.
                if (kDoc != null) {
                    if (ident != null) {
                        return DocumentationTarget(
                            ident.text.toString(),
                            Range(
                                CodeEngineTextDocumentService.toLspPosition(
                                    Documents.toPosition(kDoc.getStartOffsetAsInt(), documentText)
                                ),
                                CodeEngineTextDocumentService.toLspPosition(
                                    Documents.toPosition(kDoc.getEndOffsetAsInt(), documentText)
                                )
                            )
                        )
                    }
                }
                else if (ident != null) {
                        // Without a KDoc, start and end are both the declaration's start offset.
                        // For example, in "fun foo() = 1" with the caret at offset 12, the climb
                        // reaches FUN, the name is foo and the range is empty at offset 0.
                        return DocumentationTarget(
                            ident.text.toString(),
                            Range(
                                CodeEngineTextDocumentService.toLspPosition(
                                    Documents.toPosition(current.getStartOffsetAsInt(), documentText)
                                ),
                                CodeEngineTextDocumentService.toLspPosition(
                                    Documents.toPosition(current.getStartOffsetAsInt(), documentText)
                                )
                            )
                        )
                }
                // The first matching declaration ends the search even when it yields nothing, so
                // enclosing declarations are never tried.
                return null
            }

            current = current.parent()
        }
        return null
    }
}
