/*
 * Turns JavaScript and TypeScript syntax trees into declaration snippets. An identifier only
 * yields a declaration when its parent is a function or class-like node, so names in variables or
 * arrow parameters are ignored. serialize then cuts the parent's text, either whole or up to its
 * body, to give a signature.
 */
package ai.grazie.code.indexing.chunk.javascript

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase
import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.lang.javascript.BasicJavaScriptStubElementTypes
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider
import fleet.com.intellij.lang.javascript.JSStubElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.lang.typescript.TypeScriptElementTypes
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children

internal class JSCodeDeclarationExtractor<Path>(
  languageProvider: LanguageProvider<Path>
) : CodeDeclarationExtractorBase<Path>(languageProvider, { JsxPsiParser() }) {
  override val languages: Set<Language> = setOf(Language.javaScript, Language.typeScript)

  override fun extractDeclarationsFromNode(
    node: SyntaxNode,
    fileContent: String,
    params: CodeDeclarationExtractor.Parameters,
  ): Sequence<CodeDeclarationExtractor.Declaration> {
    // Only identifiers, including private names, can trigger a declaration, so a function or class
    // is found through its name token; every other node type yields nothing.
    val declaration = when (node.type) {
      JSTokenTypes.IDENTIFIER, JSTokenTypes.PRIVATE_IDENTIFIER -> {
        // arrow functions have no "function" keyword
        val parent = node.parent() ?: return emptySequence()
        // we only care about functions and classes (otherwise we'd match on "a" in "const a = ..." and "=>" in "a => a")
        when (parent.type as? IElementType) {
          in JSElementTypes.FUNCTION_DECLARATIONS,
          in TypeScriptElementTypes.CLASS_LIKE_TYPES,
          BasicJavaScriptStubElementTypes.CLASS,
          JSStubElementTypes.TYPESCRIPT_CLASS -> serialize(parent, fileContent, params.withBody)
          else -> null
        }
      }
      else -> null
    }

    return declaration?.let { sequenceOf(it) } ?: emptySequence()
  }

  private fun serialize(node: SyntaxNode, fileContent: String, withBody: Boolean): CodeDeclarationExtractor.Declaration? {
    // Function declarations whose text starts with "constructor(" are dropped, so constructors are
    // not indexed as plain functions.
    if (node.type == JSStubElementTypes.FUNCTION_DECLARATION) {
      val content = fileContent.substring(node.startOffset.toInt(), node.endOffset.toInt())
      if (content.startsWith("constructor(")) {
        return null
      }
    }

    // Without the body, the snippet ends at the first direct child that is a block-statement node
    // or a left brace. For "function f(a) { }" at offset 0 that is offset 14, giving "function
    // f(a) ". If no such child exists, the whole node is kept.
    val end = if (withBody) {
      node.endOffset
    } else {
      // find BLOCK_STATEMENTS or LBRACE
      val blockStatementsNode = node.children().firstOrNull { child ->
        child.type as IElementType in JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS || child.type == JSTokenTypes.LBRACE
      }

      blockStatementsNode?.startOffset ?: node.endOffset
    }

    // The range's upper bound is the same exclusive end offset that substring uses.
    return CodeDeclarationExtractor.Declaration(
      textRange = node.startOffset.toUInt()..end.toUInt(),
      declaration = fileContent.substring(node.startOffset.toInt(), end.toInt())
    )
  }
}
