/*
 * Parses C# source with the Fleet C# parser and turns a member or type declaration node into a
 * documentation target: the declaration's identifier text plus an LSP range. The range is found by
 * calculateRange, which walks backward over the declaration's preceding siblings. Offsets are
 * converted to LSP positions with Documents.toPosition against the same document text.
 */
package ai.grazie.code.lsp.server.languages.csharp

import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.getEndOffsetAsInt
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.lsp.server.features.DocumentationTarget
import ai.grazie.code.lsp.server.features.DocumentationTargetSearchingSupportHandler
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService.Companion.toLspPosition

import fleet.com.jetbrains.csharp.CSharpFleetParser
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsAttributeDeclarationNode
import fleet.com.jetbrains.csharp.parser.CsIdRoleNode
import fleet.com.jetbrains.csharp.parser.CsMemberDeclarationNode
import fleet.com.jetbrains.csharp.parser.CsTypeDeclarationNode
import fleet.com.jetbrains.lang.parsing.builder.parse
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

import org.eclipse.lsp4j.Range

class CSharpDocumentationSupportHandler : DocumentationTargetSearchingSupportHandler() {
  override fun findDocumentationTarget(node: SyntaxNode, documentText: CharSequence): DocumentationTarget? {
    // Any other node type, or a declaration with no identifier child (the let block is skipped),
    // yields null.
    if (node.type is CsMemberDeclarationNode || node.type is CsTypeDeclarationNode) {
      return node.findFirstChild { it.type is CsIdRoleNode }?.let { identifier ->
        val documentationRange = calculateRange(node, documentText)
        DocumentationTarget(identifier.text.toString(), documentationRange)
      }
    }
    return null
  }

  override fun parse(documentText: CharSequence): SyntaxNode {
    return CSharpFleetParser().parse(documentText)
  }

  private fun nodeIsWhitespace(node: SyntaxNode): Boolean = node.text.trim().isEmpty()
  private fun nodeIsComment(node: SyntaxNode): Boolean = node.type in CSharpTokenType.COMMENTS
  private fun nodeIsAttribute(node: SyntaxNode): Boolean = node.type is CsAttributeDeclarationNode

  // Walks back over the whitespace, attributes and comments preceding the declaration;
  // the range covers the comment block nearest above the declaration or its attributes.
  private fun calculateRange(declaration: SyntaxNode, documentText: CharSequence): Range {
    val declarationStart = declaration.getStartOffsetAsInt()
    var startOffset = declarationStart
    var endOffset = declarationStart
    // While true, the next comment met going backward is the one nearest the declaration or an
    // attribute, so its end becomes endOffset. Comments further up only move startOffset back,
    // which merges consecutive comment nodes into one block.
    var resetCommentEndOffsetRequired = true
    var node: SyntaxNode? = declaration.prevSibling()
    // The walk stops at the first sibling that is not whitespace, an attribute or a comment, so a
    // comment above other code is never reached.
    while (node != null && (nodeIsWhitespace(node) || nodeIsAttribute(node) || nodeIsComment(node))) {
      if (nodeIsAttribute(node)) {
        startOffset = node.getStartOffsetAsInt()
        // An attribute collapses the range to its start and drops any comment found below it.
        // Example: for "/// a" at 0..5, then "[X]" at 6, then the declaration, the walk sets 6..6
        // at the attribute and 0..5 at the comment. With no comment at all, the range is empty at
        // the earliest attribute or at the declaration.
        endOffset = node.getStartOffsetAsInt()
        resetCommentEndOffsetRequired = true
      }
      if (nodeIsComment(node)) {
        startOffset = node.getStartOffsetAsInt()
        if (resetCommentEndOffsetRequired) {
          resetCommentEndOffsetRequired = false
          endOffset = node.getEndOffsetAsInt()
        }
      }
      node = node.prevSibling()
    }
    return Range(
      Documents.toPosition(startOffset, documentText).toLspPosition(),
      Documents.toPosition(endOffset, documentText).toLspPosition()
    )
  }
}
