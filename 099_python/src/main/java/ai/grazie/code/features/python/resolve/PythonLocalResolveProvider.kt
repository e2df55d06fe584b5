/*
 * Configures the shared local-resolve logic for Python by supplying the parser, the identifier
 * token, the node types that open a scope and the node types that count as definitions. The only
 * Python-specific behaviour is in scopeFilter. When the identifier under the caret is reached
 * through a "self." reference, it lets an __init__ function declaration pass the filter even if
 * the base filter rejects it.
 */
package ai.grazie.code.features.python.resolve

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.features.common.resolve.plus
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.com.jetbrains.python.psi.PyFileElementType

/**
 * [CommonLocalResolveProvider] that resolves the reference of the caret using PSI to extract syntax nodes.
 **/
class PythonLocalResolveProvider<Path, Document>(
  languageProvider: LanguageProvider<Path>,
  documentProvider: DocumentProvider<Path, Document>,
  syntaxNodeProvider: SyntaxNodeProvider<Path>? = null,
) : CommonLocalResolveProvider<Path, Document>(languageProvider, documentProvider, syntaxNodeProvider) {
  override val language: Language = Language.python
  override val parser: FleetPsiParser = PythonPsiParser()

  override val identifierType: IElementType = PyTokenTypes.IDENTIFIER

  /**
   * Scopes are opened by functions, classes, the file itself and every statement list; the
   * imported plus extension merges the explicit set with the statement-list TokenSet.
   */
  override val scopeDefinitionElementTypes: TokenSet = setOf(
    PyElementTypes.FUNCTION_DECLARATION,
    PyElementTypes.CLASS_DECLARATION,
    PyFileElementType.INSTANCE,
  ) + PyElementTypes.STATEMENT_LISTS

  /**
   * Candidate definitions are parameters, class and function declarations, assignment targets and
   * assignment (walrus) expressions.
   */
  override val matchNodeTypes: TokenSet = TokenSet.create(
    PyElementTypes.NAMED_PARAMETER,
    PyElementTypes.CLASS_DECLARATION,
    PyElementTypes.FUNCTION_DECLARATION,
    PyElementTypes.TARGET_EXPRESSION,
    PyElementTypes.ASSIGNMENT_EXPRESSION,
  )

  /**
   * For example, with the caret on x in self.x, the parent reference text "self.x" qualifies, so
   * an enclosing "def __init__" node is accepted as a scope.
   */
  override fun scopeFilter(
    node: SyntaxNode,
    currentScope: SyntaxNode,
    context: NodeFilterContext,
  ): Boolean = super.scopeFilter(node, currentScope, context) ||
    (referenceToSelf(context.identifierUnderCaret) && isInitMethod(node))

  /**
   * Finds out if [syntaxNode] represents a reference to "self".
   * */
  private fun referenceToSelf(syntaxNode: SyntaxNode): Boolean {
    val parent = syntaxNode.parent()
    var referenceNode: SyntaxNode? = null
    parent?.let {
      if (it.type == PyElementTypes.REFERENCE_EXPRESSION) {
        referenceNode = it
      }
    }
    // "self.x" gives true; a bare "self" or "obj.x" gives false, and so does a parent that is
    // missing or not a reference expression.
    return referenceNode?.text?.startsWith("self.") ?: false
  }

  /**
   * Finds out if an [syntaxNode] represents "__init__" method declaration.
   * */
  private fun isInitMethod(syntaxNode: SyntaxNode): Boolean {
    if (syntaxNode.type == PyElementTypes.FUNCTION_DECLARATION) {
      // The first IDENTIFIER child of a function declaration is its name; every other node type
      // falls through to false.
      val identifier = syntaxNode.findFirstChild(PyTokenTypes.IDENTIFIER)
      if (identifier?.text == "__init__") {
        return true
      }
    }
    return false
  }
}
