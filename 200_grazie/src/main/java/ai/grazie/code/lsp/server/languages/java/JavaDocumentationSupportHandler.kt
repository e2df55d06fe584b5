/*
 * Parses Java source and, for member declarations, builds a documentation target from the member's
 * first identifier token. The range spans the Javadoc comment that the parser places as a child of
 * the member. With no Javadoc, the range is empty.
 */
package ai.grazie.code.lsp.server.languages.java

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.getEndOffsetAsInt
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.lsp.server.features.DocumentationTarget
import ai.grazie.code.lsp.server.features.DocumentationTargetSearchingSupportHandler
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService.Companion.toLspPosition

import fleet.com.intellij.psi.impl.source.BasicElementTypes
import fleet.com.intellij.psi.impl.source.BasicJavaDocElementType
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.jetbrains.lang.parsing.builder.parse
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

import org.eclipse.lsp4j.Range

class JavaDocumentationSupportHandler : DocumentationTargetSearchingSupportHandler() {
  override fun findDocumentationTarget(node: SyntaxNode, documentText: CharSequence): DocumentationTarget? {
    // Node types outside the member set, and members without an identifier child, return null.
    if (node.type in BasicElementTypes.BASIC_MEMBER_BIT_SET) {
      return node.findFirstChild(JavaTokenType.IDENTIFIER)?.let { identifier ->
        val javadoc = node.findFirstChild(BasicJavaDocElementType.DOC_COMMENT)
        if (javadoc != null) {
          DocumentationTarget(
            identifier.text.toString(),
            Range(
              Documents.toPosition(javadoc.getStartOffsetAsInt(), documentText).toLspPosition(),
              Documents.toPosition(javadoc.getEndOffsetAsInt(), documentText).toLspPosition(),
            )
          )
        } else {
          // Without Javadoc, start and end are both the member's start offset, giving a zero-width
          // range.
          DocumentationTarget(
            identifier.text.toString(),
            Range(
              Documents.toPosition(node.getStartOffsetAsInt(), documentText).toLspPosition(),
              Documents.toPosition(node.getStartOffsetAsInt(), documentText).toLspPosition(),
            )
          )
        }
      }
    }
    return null
  }

  override fun parse(documentText: CharSequence): SyntaxNode {
    return JavaPsiParser().parse(documentText)
  }
}
