/*
 * Turns Kotlin classes, properties, functions, secondary constructors and object declarations into
 * text snippets for indexing. With bodies, short properties and unnamed nodes are skipped and the
 * full node text is returned. Large classes can instead be condensed from their leaf tokens.
 * Without bodies, the snippet runs from after any doc comment to the first body, initializer or
 * delegate child, so it holds only the header.
 */
package ai.grazie.code.indexing.chunk.kotlin

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.getTextAsStr
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.java.impl.source.tree.ElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

internal class KotlinCodeDeclarationExtractor<Path>(
  languageProvider: LanguageProvider<Path>
) : CodeDeclarationExtractorBase<Path>(languageProvider, { KotlinPsiParser() }) {

  override val languages: Set<Language> = setOf(Language.kotlin)

  // These are the only node types that can produce a declaration; any other node yields an empty
  // sequence.
  private val matchedTypes = TokenSet.create(
    KtNodeTypes.CLASS,
    KtNodeTypes.PROPERTY,
    KtNodeTypes.FUN,
    KtNodeTypes.SECONDARY_CONSTRUCTOR,
    KtNodeTypes.OBJECT_DECLARATION
  )

  override fun extractDeclarationsFromNode(
    node: SyntaxNode,
    fileContent: String,
    params: CodeDeclarationExtractor.Parameters
  ): Sequence<CodeDeclarationExtractor.Declaration> {
    val declaration = if (node.elementTypeIn(matchedTypes)) {
      if (params.withBody) {
        // skip short properties (see filterProperty)
        if (filterProperty(node)) {
          return emptySequence()
        }

        // return only declarations that have a name
        if (node.children().none { it.type == KtTokens.IDENTIFIER }) {
          return emptySequence()
        }

        // A class is only condensed when shrinkLargeClass is set and its text exceeds 5,000
        // characters; a 4,000-character class is returned verbatim.
        if (node.type == KtNodeTypes.CLASS && params.shrinkLargeClass && node.getTextAsStr().length > 5_000) {
          extractClassWithDeclarations(node)
        } else {
          CodeDeclarationExtractor.Declaration(
            textRange = node.startOffset.toUInt()..node.endOffset.toUInt(),
            declaration = node.getTextAsStr()
          )
        }
      } else {
        val docComment = node.children().firstOrNull {
          it.type == KtTokens.DOC_COMMENT
        }

        // Starting after the doc comment's end keeps the KDoc out of the signature, while any
        // annotations and modifiers that follow it stay in.
        val startOffset = docComment?.endOffset ?: node.startOffset

        // try with children
        val foundChildren = node.children().firstOrNull {
          it.type in listOf(
            KtNodeTypes.CLASS_BODY,
            KtNodeTypes.BODY,
            KtNodeTypes.BLOCK,
            KtNodeTypes.PROPERTY,
            KtTokens.EQ,
            KtNodeTypes.CALL_EXPRESSION,
            KtNodeTypes.SAFE_ACCESS_EXPRESSION,
            KtNodeTypes.DOT_QUALIFIED_EXPRESSION,
            KtNodeTypes.BINARY_EXPRESSION,
            KtNodeTypes.IF,
            KtNodeTypes.PROPERTY_DELEGATE,
          )
        }

        val endOffset = foundChildren?.startOffset ?: node.endOffset

        CodeDeclarationExtractor.Declaration(
          textRange = startOffset.toUInt()..endOffset.toUInt(),
          declaration = fileContent.substring(startOffset.toInt(), endOffset.toInt())
        )
      }
    } else {
      null
    }

    return declaration?.let { sequenceOf(it) } ?: emptySequence()
  }

  // Returns true when a property should be dropped. Only properties shorter than 120 characters
  // are considered. In a class body or dummy holder, such a property is kept if it has a delegate
  // or call-expression child. At any other level it is always dropped.
  private fun filterProperty(node: SyntaxNode): Boolean {
    if (node.type == KtNodeTypes.PROPERTY && node.getTextAsStr().length < FILTER_OUT_PROPERTIES_SHORTER_THAN) {
      val parentType = node.parent()?.type
      return if (parentType in listOf(KtNodeTypes.CLASS_BODY, TokenType.DUMMY_HOLDER)) {
        // filter out only if property is not simply delegated and doesn't have constructor
        node.children().none { child -> child.type in listOf(KtNodeTypes.PROPERTY_DELEGATE, KtNodeTypes.CALL_EXPRESSION) }
      } else {
        // always filter out properties at other levels (for instance inside functions)
        true
      }
    }

    return false
  }

  private fun extractClassWithDeclarations(classNode: SyntaxNode): CodeDeclarationExtractor.Declaration {
    // Leaf nodes are joined in tree order, which rebuilds the source text of every descendant that
    // passes the condition. Package directives, blocks and import lists are excluded, and matches
    // of newlineRegex are collapsed into single newlines.
    val content = classNode.descendants(
      condition = {
        it.type != KtNodeTypes.PACKAGE_DIRECTIVE && it.type != KtNodeTypes.BLOCK && it.type != KtNodeTypes.IMPORT_LIST
      }
    )
      .filter { it.children().none() }
      .map { it.text }
      .joinToString(separator = "") { it.toString() }
      .replace(newlineRegex, "\n")
      .trim()

    // The range still spans the whole class, even though the text is condensed and may be shorter
    // than that span.
    return CodeDeclarationExtractor.Declaration(
      textRange = classNode.startOffset.toUInt()..classNode.endOffset.toUInt(),
      declaration = content
    )
  }

  companion object {
    private const val FILTER_OUT_PROPERTIES_SHORTER_THAN = 120
  }
}
