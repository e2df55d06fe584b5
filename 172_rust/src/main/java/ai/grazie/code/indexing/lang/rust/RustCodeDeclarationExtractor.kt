/*
 * Adapts the shared declaration extractor to Rust by giving CodeDeclarationExtractorBase fixed
 * sets of Rust syntax element types, all taken from the supplied element-type provider when the
 * instance is built. The sets mark comments, the items that anchor a declaration, function bodies,
 * member lists, leading prefixes such as outer attributes, and tokens treated as junk. Header
 * tokens are further trimmed by removing every prefix token.
 */
package ai.grazie.code.indexing.lang.rust

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbRustElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase
import ai.grazie.code.indexing.chunk.isIn

class RustCodeDeclarationExtractor<Path, BaseElementType>(
    languageProvider: EmbLanguageProvider<Path>,
    rustElementTypeProvider: EmbRustElementTypeProvider<BaseElementType>
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(
    languageProvider = languageProvider
) {
    override val commentTokens: Set<EmbSyntaxElementType<BaseElementType>> = with(rustElementTypeProvider) {
        setOf(EOL_COMMENT, BLOCK_COMMENT, OUTER_BLOCK_DOC_COMMENT, OUTER_EOL_DOC_COMMENT)
    }

    override val anchorDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType>> = with(rustElementTypeProvider) {
        setOf(FUNCTION, STRUCT_ITEM, ENUM_ITEM, TRAIT_ITEM, IMPL_ITEM, TYPE_ALIAS)
    }

    override val callableDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        setOf(rustElementTypeProvider.FUNCTION)

    override val callableBodyTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(rustElementTypeProvider.BLOCK)

    override val anchorKeywordsTokens: Set<EmbSyntaxElementType<BaseElementType>> = with(rustElementTypeProvider) {
        ANCHOR_KEYWORDS
    }

    override val statementListTokens: Set<EmbSyntaxElementType<BaseElementType>> = with(rustElementTypeProvider) {
        setOf(BLOCK, MEMBERS, BLOCK_FIELDS)
    }

    /**
     * Reads commentTokens, so it must stay declared after that property; Kotlin runs initializers
     * in order, and an earlier position would see it uninitialized.
     */
    override val declarationPrefixTokens: Set<EmbSyntaxElementType<BaseElementType>> = commentTokens + with(
        rustElementTypeProvider
    ) {
        setOf(OUTER_ATTR)
    }

    override val declarationSuffixTokens: Set<EmbSyntaxElementType<BaseElementType>> = with(rustElementTypeProvider) {
        setOf(RBRACE)
    }

    /**
     * Braces, semicolons, use and extern crate items and inner attributes, joined with the
     * provider's whitespace set into a single set.
     */
    override val junkTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        with(rustElementTypeProvider) {
            setOf(
                LBRACE,
                RBRACE,
                SEMICOLON,
                USE_ITEM,
                EXTERN_CRATE_ITEM,
                INNER_ATTR
            )
        } union with(rustElementTypeProvider) { WHITESPACES }

    /**
     * Keeps the remaining header tokens in their original order and drops any whose type is a
     * comment or outer attribute; the node argument is not consulted.
     */
    override fun postProcessHeaderTokens(node: EmbSyntaxNode, tokens: List<EmbSyntaxNode>): List<EmbSyntaxNode> =
        tokens.filter { !it.type.isIn(declarationPrefixTokens) }

    override val chunkLengthLimit = 2000

    override val languages: Set<EmbLanguage> = setOf(EmbLanguage.Rust)
}
