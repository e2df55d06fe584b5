/*
 * Parses JavaScript/JSX and maps classes, function declarations, variable statements, fields and
 * properties to documentation targets. findIdentifier picks the name node for each kind. The range
 * covers the node's child doc comment or, if it has none, is empty at the node's start. Both the
 * type list and findIdentifier are open, so subclasses can change which nodes qualify and where
 * their names live.
 */
package ai.grazie.code.lsp.server.languages.javascript

import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.getEndOffsetAsInt
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.lsp.server.features.DocumentationTarget
import ai.grazie.code.lsp.server.features.DocumentationTargetSearchingSupportHandler
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService.Companion.toLspPosition

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.lang.ecmascript6.ES6ElementTypes
import fleet.com.intellij.lang.javascript.JSStubElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.parsing.builder.parse
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

import org.eclipse.lsp4j.Range

open class JavaScriptDocumentationSupportHandler : DocumentationTargetSearchingSupportHandler() {
  /**
   * Membership is checked with `in` on this array, so an override fully replaces the accepted node
   * types.
   */
  protected open val documentationTargetTypes: Array<IElementType> = arrayOf(
    ES6ElementTypes.CLASS,
    JSStubElementTypes.FUNCTION_DECLARATION,
    JSStubElementTypes.VAR_STATEMENT,
    ES6ElementTypes.FIELD_STATEMENT,
    JSStubElementTypes.PROPERTY,
  )
  override fun findDocumentationTarget(node: SyntaxNode, documentText: CharSequence): DocumentationTarget? {
    return if (node.type in documentationTargetTypes) {
      // A matching node whose name cannot be found produces no target rather than one with an
      // empty name.
      val identifier = findIdentifier(node) ?: return null
      // The doc comment is searched among the node's direct children.
      val javadoc = node.findFirstChild(JSTokenTypes.DOC_COMMENT)
      if (javadoc != null) {
        DocumentationTarget(
          identifier?.text.toString(),
          Range(
            Documents.toPosition(javadoc.getStartOffsetAsInt(), documentText).toLspPosition(),
            Documents.toPosition(javadoc.getEndOffsetAsInt(), documentText).toLspPosition(),
          )
        )
      } else {
        // With no doc comment, the range is zero-width at the node's start offset.
        DocumentationTarget(
          identifier?.text.toString(),
          Range(
            Documents.toPosition(node.getStartOffsetAsInt(), documentText).toLspPosition(),
            Documents.toPosition(node.getStartOffsetAsInt(), documentText).toLspPosition(),
          )
        )
      }
    } else {
      null
    }
  }

  // Field and variable statements keep their name in a nested field or variable element.
  protected open fun findIdentifier(node: SyntaxNode): SyntaxNode? {
    return when (node.type) {
      ES6ElementTypes.FIELD_STATEMENT -> {
        // Only the first field child is used, so a statement declaring several fields is named
        // after the first one.
        node.findFirstChild(ES6ElementTypes.FIELD)
          ?.findFirstChild(JSTokenTypes.IDENTIFIER)
      }

      JSStubElementTypes.VAR_STATEMENT -> {
        node.findFirstChild(JSStubElementTypes.VARIABLE)
          ?.findFirstChild(JSTokenTypes.IDENTIFIER)
      }

      else -> {
        // Classes, functions and properties are expected to carry the identifier token as a direct
        // child.
        node.findFirstChild(JSTokenTypes.IDENTIFIER)
      }
    }
  }

  override fun parse(documentText: CharSequence): SyntaxNode {
    return JsxPsiParser().parse(documentText)
  }
}
