/*
 * Supplies the Kotlin settings for the shared declaration extractor. Each overridden set lists
 * syntax element types, taken from the injected element-type provider, that the base class uses to
 * spot declarations, statement lists, the comments and modifiers around a declaration, and
 * ignorable tokens. The only logic of its own removes prefix tokens from a header.
 */
package ai.grazie.code.indexing.lang.kotlin

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbKotlinElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase
import ai.grazie.code.indexing.chunk.isIn

class KotlinCodeDeclarationExtractor<Path: Any, BaseElementType>(
  languageProvider: EmbLanguageProvider<Path>,
  kotlinTypeElementProvider: EmbKotlinElementTypeProvider<BaseElementType>
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(languageProvider) {
  override val languages = setOf(EmbLanguage.Kotlin)
  override val chunkLengthLimit = 1_500
  override val anchorDeclarationTokens = setOf(kotlinTypeElementProvider.CLASS, kotlinTypeElementProvider.FUN, kotlinTypeElementProvider.SECONDARY_CONSTRUCTOR, kotlinTypeElementProvider.OBJECT_DECLARATION)
  override val anchorKeywordsTokens = kotlinTypeElementProvider.ANCHOR_KEYWORDS
  override val statementListTokens = setOf(kotlinTypeElementProvider.CLASS_BODY, kotlinTypeElementProvider.BLOCK, kotlinTypeElementProvider.DOT_QUALIFIED_EXPRESSION, kotlinTypeElementProvider.PROPERTY_DELEGATE)
  override val atomicDeclarationTokens = setOf(kotlinTypeElementProvider.PROPERTY)
  /**
   * setOfNotNull drops any of these types the provider gives as null, so the set may hold fewer
   * than three entries.
   */
  override val declarationPrefixTokens = setOfNotNull(
    kotlinTypeElementProvider.DOC_COMMENT,
    kotlinTypeElementProvider.EOL_COMMENT,
    kotlinTypeElementProvider.MODIFIER_LIST,
  )
  override val declarationSuffixTokens = setOfNotNull(kotlinTypeElementProvider.RPAR)
  override val junkTokens = setOf(kotlinTypeElementProvider.LBRACE, kotlinTypeElementProvider.RBRACE, kotlinTypeElementProvider.SEMICOLON) + kotlinTypeElementProvider.WHITESPACES

  override fun postProcessHeaderTokens(node: EmbSyntaxNode, tokens: List<EmbSyntaxNode>): List<EmbSyntaxNode> {
    // Keeps the order and drops only doc comments, line comments and modifier lists, ignoring
    // node; for example [DOC_COMMENT, MODIFIER_LIST, X] becomes [X].
    return tokens.filterNot { it.type isIn declarationPrefixTokens }
  }
}
