/*
 * Finds the Java member to document at the caret. It parses the whole text, takes the leaf at the
 * start of the selected range and climbs through parents until a node's type is in
 * BASIC_MEMBER_BIT_SET. That member's first IDENTIFIER child gives the name, and its start offset
 * gives the range.
 */
package ai.grazie.code.lsp.server.languages.java

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.lsp.server.features.BaseDocumentationSupportHandler
import ai.grazie.code.lsp.server.features.DocumentationParams
import ai.grazie.code.lsp.server.features.DocumentationTarget
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService

import fleet.com.intellij.psi.impl.source.BasicElementTypes
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.findFirstChild

import org.eclipse.lsp4j.Range

class JavaDocumentationSupportHandler : BaseDocumentationSupportHandler() {
    override fun findNearestDocumentationTargetForCaret(documentationParams: DocumentationParams): DocumentationTarget? {
        val documentText = documentationParams.documentText
        val astNode = parse2(JavaPsiParser(), documentText)
        val position = documentationParams.selectedRange

        // Only the start of the selected range is used; its end plays no part in the search.
        var current = findLeaf(astNode, position.start)

        while (current != null) {
            val currentNodeType = current.type
            if (currentNodeType is IElementType) {
                if (currentNodeType in BasicElementTypes.BASIC_MEMBER_BIT_SET) {
                    // The nearest enclosing member decides the result. If it has no direct
                    // IDENTIFIER child, the loop breaks and null is returned without trying outer
                    // members.
                    val ident = current.findFirstChild(JavaTokenType.IDENTIFIER) ?: break

                    // Start and end both come from the member's start offset, so the range has
                    // zero width at the member's first character.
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
            }

            current = current.parent()
        }
        return null
    }
}
