/*
 * Locates the C# declaration around the caret for documentation support: the whole document text
 * is parsed on every call, the leaf at the selection start is found, parents are climbed up to a
 * declaration, and that declaration's identifier is returned with a position at its start.
 */
package ai.grazie.code.lsp.server.languages.csharp

import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.lsp.server.features.BaseDocumentationSupportHandler
import ai.grazie.code.lsp.server.features.DocumentationParams
import ai.grazie.code.lsp.server.features.DocumentationTarget
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import fleet.com.jetbrains.csharp.CSharpFleetParser
import fleet.com.jetbrains.csharp.parser.CsIdRoleNode
import fleet.com.jetbrains.csharp.parser.CsMemberDeclarationNode
import fleet.com.jetbrains.csharp.parser.CsTypeDeclarationNode
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import org.eclipse.lsp4j.Range

class CSharpDocumentationSupportHandler : BaseDocumentationSupportHandler() {
    override fun findNearestDocumentationTargetForCaret(documentationParams: DocumentationParams): DocumentationTarget? {
        val source = documentationParams.documentText
        val ast = parse2(CSharpFleetParser(), source)
        val leaf = (ast as SyntaxNode).findLeaf(documentationParams.selectedRange.start) ?: return null
        var nearestUniqueNamed: SyntaxNode? = leaf
        // The leaf itself is checked first, and the climb stops at the innermost member or type
        // declaration, so a method inside a class yields the method; reaching the root's null
        // parent ends in null below.
        while (nearestUniqueNamed != null) {
            when (nearestUniqueNamed.type) {
                is CsMemberDeclarationNode, is CsTypeDeclarationNode -> break
                else -> nearestUniqueNamed = nearestUniqueNamed.parent()
            }
        }
        if (nearestUniqueNamed == null) {
            return null
        }
        // A declaration with no CsIdRoleNode child gives no target.
        val idNode = nearestUniqueNamed.findFirstChild { node: SyntaxNode -> node.type is CsIdRoleNode } ?: return null
        // Both ends of the range come from the same start offset, so the range is empty and marks
        // where the declaration begins, not its extent.
        return DocumentationTarget(
            idNode.text.toString(),
            Range(
                CodeEngineTextDocumentService.Companion.toLspPosition(
                    Documents.toPosition(
                        nearestUniqueNamed.getStartOffsetAsInt(),
                        source
                    )
                ),
                CodeEngineTextDocumentService.Companion.toLspPosition(
                    Documents.toPosition(
                        nearestUniqueNamed.getStartOffsetAsInt(),
                        source
                    )
                )
            )
        )
    }
}
