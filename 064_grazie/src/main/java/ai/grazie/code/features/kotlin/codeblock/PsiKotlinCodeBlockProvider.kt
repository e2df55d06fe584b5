/*
 * Turns Kotlin syntax trees into CodeBlock records for classes, object declarations, functions,
 * secondary constructors and init blocks, by filling in the Kotlin-specific hooks of
 * PsiCodeBlockProvider. Two fixed node-type sets answer the ignore and match checks.
 * extractCodeBlock then splits a matched node into identifier, declaration header, body and doc
 * comment. For classes and objects, child collection is pointed at the class body. Each header is
 * the node's children after any leading doc comment and whitespace, cut off where the body begins.
 */
package ai.grazie.code.features.kotlin.codeblock

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.model.CodeBlockType
import ai.grazie.code.insight.model.CodeElement
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.codeblock.PsiCodeBlockProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

import kotlin.sequences.Sequence

class PsiKotlinCodeBlockProvider<Path>(
  documentProvider: DocumentProvider<Path, *>,
  syntaxNodeProvider: SyntaxNodeProvider<Path>
) : PsiCodeBlockProvider<Path>(documentProvider, syntaxNodeProvider, Language.kotlin) {

  override fun isIgnoredNode(node: SyntaxNode): Boolean =
    node.elementTypeIn(ignoredTypes)

  override fun isMatchedNode(node: SyntaxNode): Boolean =
    node.elementTypeIn(matchedTypes)

  /**
   * Yields null for any other node type, and also when the declaration helper returns null.
   */
  override fun extractCodeBlock(node: SyntaxNode): CodeBlock? = when (node.type) {
    KtNodeTypes.CLASS,
    KtNodeTypes.OBJECT_DECLARATION -> {
      val declaration = getClassDeclaration(node) ?: return null
      CodeBlock(
        CodeBlockType.CLASS,
        getIdentifier(node),
        declaration,
        " ",
        node.firstChildToCodeElement(KtNodeTypes.CLASS_BODY),
        node.firstChildToCodeElement(KtTokens.DOC_COMMENT)
      )
    }
    KtNodeTypes.FUN,
    KtNodeTypes.SECONDARY_CONSTRUCTOR,
    KtNodeTypes.CLASS_INITIALIZER -> {
      val declaration = getFunctionDeclaration(node) ?: return null
      CodeBlock(
        CodeBlockType.FUNCTION,
        getIdentifier(node),
        declaration,
        " ",
        getFunctionBody(node),
        node.firstChildToCodeElement(KtTokens.DOC_COMMENT)
      )
    }
    else -> null
  }

  /**
   * A class or object without a CLASS_BODY child falls back to collecting from the node itself.
   */
  override fun collectChildCodeBlockNodes(node: SyntaxNode): Sequence<SyntaxNode> = when (node.type) {
    KtNodeTypes.CLASS,
    KtNodeTypes.OBJECT_DECLARATION ->
      super.collectChildCodeBlockNodes(node.findFirstChild(KtNodeTypes.CLASS_BODY) ?: node)
    else -> super.collectChildCodeBlockNodes(node)
  }

  private fun getFunctionDeclaration(node: SyntaxNode): CodeElement? = node
    .children()
    .dropWhile { child -> child.type == KtTokens.DOC_COMMENT || child.type == KtTokens.WHITE_SPACE }
    .takeWhile { child -> child.type != KtTokens.EQ && child.type != KtNodeTypes.BLOCK }
    .filterNot { child -> child.text.isEmpty() }
    .toList()
    .dropLastWhile { child -> child.type == KtTokens.WHITE_SPACE }
    .run(::toCodeElement)

  /**
   * An expression body runs from the `=` token, which it includes, to the end, so `= x` is
   * returned for the example above.
   */
  private fun getFunctionBody(node: SyntaxNode): CodeElement? {
    val children = node.children()

    return if (children.any { child -> child.type == KtTokens.EQ }) {
      children
        .dropWhile { child -> child.type != KtTokens.EQ }
        .run(::toCodeElement)
    } else {
      node.childrenToCodeElement { child -> child.type == KtNodeTypes.BLOCK }
    }
  }

  /**
   * A secondary constructor has no IDENTIFIER child, so the children before its parameter list are
   * used as its identifier.
   */
  private fun getIdentifier(node: SyntaxNode): CodeElement? = if (node.type == KtNodeTypes.SECONDARY_CONSTRUCTOR) {
    toCodeElement(node.children().takeWhile { child -> child.type != KtNodeTypes.VALUE_PARAMETER_LIST })
  } else {
    node.getIdentifier(KtTokens.IDENTIFIER)
  }

  /**
   * Unlike functions, children with empty text are kept here.
   */
  private fun getClassDeclaration(node: SyntaxNode): CodeElement? = node
    .children()
    .dropWhile { child -> child.type == KtTokens.DOC_COMMENT || child.type == KtTokens.WHITE_SPACE }
    .takeWhile { child -> child.type != KtNodeTypes.CLASS_BODY }
    .toList()
    .dropLastWhile { child -> child.type == KtTokens.WHITE_SPACE }
    .run(::toCodeElement)

  companion object {
    private val ignoredTypes: TokenSet = TokenSet.create(
      KtNodeTypes.PACKAGE_DIRECTIVE,
      KtNodeTypes.IMPORT_LIST,
      KtNodeTypes.BLOCK
    )
    private val matchedTypes: TokenSet = TokenSet.create(
      KtNodeTypes.CLASS,
      KtNodeTypes.OBJECT_DECLARATION,
      KtNodeTypes.FUN,
      KtNodeTypes.SECONDARY_CONSTRUCTOR,
      KtNodeTypes.CLASS_INITIALIZER
    )
  }
}
