/*
 * Exposes Go parser element types to the shared indexing code through the language-neutral
 * EmbSyntaxElementType interface that EmbGoElementTypeProvider declares. Each property wraps one
 * IElementType from GoTypes or GoParserDefinition.Lazy in an EmbSyntaxElementTypeAdapter via
 * createAdapter, and the two sets group several tokens that count as a single category. Because
 * this is an object, all wrappers are built once on first access and then reused by every caller.
 */
package ai.grazie.code.indexing.lang.go.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbGoElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter

import fleet.com.goide.GoParserDefinition
import fleet.com.goide.GoTypes
import fleet.com.intellij.psi.tree.IElementType

object GoElementTypeAdapter : EmbGoElementTypeProvider<IElementType> {
  override val FUNCTION_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(GoTypes.FUNCTION_DECLARATION)
  override val METHOD_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(GoTypes.METHOD_DECLARATION)
  override val TYPE_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(GoTypes.TYPE_DECLARATION)
  override val BLOCK: EmbSyntaxElementType<IElementType> = createAdapter(GoTypes.BLOCK)
  override val STRUCT_TYPE: EmbSyntaxElementType<IElementType> = createAdapter(GoTypes.STRUCT_TYPE)
  override val INTERFACE_TYPE: EmbSyntaxElementType<IElementType> = createAdapter(GoTypes.INTERFACE_TYPE)

  /**
   * Holds the keyword tokens that begin Go declarations: func opens both functions and methods,
   * and type opens type declarations.
   */
  override val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<IElementType>> = setOf(
    createAdapter(GoTypes.FUNC),
    createAdapter(GoTypes.TYPE_),
  )

  /**
   * Comment token types come from GoParserDefinition.Lazy because GoTypes does not supply them
   * here, as is also true of the whitespace tokens below.
   */
  override val LINE_COMMENT: EmbSyntaxElementType<IElementType> = createAdapter(GoParserDefinition.Lazy.LINE_COMMENT)
  override val MULTILINE_COMMENT: EmbSyntaxElementType<IElementType> = createAdapter(GoParserDefinition.Lazy.MULTILINE_COMMENT)
  override val PACKAGE_CLAUSE: EmbSyntaxElementType<IElementType> = createAdapter(GoTypes.PACKAGE_CLAUSE)
  override val IMPORT_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(GoTypes.IMPORT_DECLARATION)

  override val LBRACE: EmbSyntaxElementType<IElementType> = createAdapter(GoTypes.LBRACE)
  override val RBRACE: EmbSyntaxElementType<IElementType> = createAdapter(GoTypes.RBRACE)
  override val SEMICOLON: EmbSyntaxElementType<IElementType> = createAdapter(GoTypes.SEMICOLON)

  /**
   * Plain whitespace and newlines are separate token types in this lexer, so both must be listed
   * for whitespace checks to cover line breaks.
   */
  override val WHITESPACES: Set<EmbSyntaxElementType<IElementType>> = setOf(
    createAdapter(GoParserDefinition.Lazy.WS),
    createAdapter(GoParserDefinition.Lazy.NLS),
  )

  /**
   * Each call allocates a new wrapper, so every property keeps the single instance it was
   * initialized with.
   */
  private fun createAdapter(type: IElementType): EmbSyntaxElementType<IElementType> {
    return EmbSyntaxElementTypeAdapter(type)
  }
}
