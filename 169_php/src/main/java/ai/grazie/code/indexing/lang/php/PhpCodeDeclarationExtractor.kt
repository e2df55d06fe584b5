/*
 * Supplies the PHP token-type sets and a header hook that CodeDeclarationExtractorBase reads to
 * find declarations in PHP syntax trees. Each set is built once, at construction, from the
 * injected element type provider. Some types sit in several sets: FUNCTION and METHOD are both
 * anchors and callables, and the braces are both statement-list and junk tokens.
 */
package ai.grazie.code.indexing.lang.php

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbPhpElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase
import ai.grazie.code.indexing.chunk.isIn

class PhpCodeDeclarationExtractor<Path, BaseElementType>(
    languageProvider: EmbLanguageProvider<Path>,
    phpTypeElementProvider: EmbPhpElementTypeProvider<BaseElementType>,
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(languageProvider) {

    override val languages = setOf(EmbLanguage.PHP)
    override val chunkLengthLimit: Int = 1000

    /**
     * This is declared before declarationPrefixTokens because that set merges it during
     * initialisation. postProcessHeaderTokens also reads it.
     */
    override val commentTokens = setOf(
        phpTypeElementProvider.DOC_COMMENT,
        phpTypeElementProvider.LINE_COMMENT,
        phpTypeElementProvider.C_COMMENT,
    )

    override val anchorDeclarationTokens = setOf(
        // class ...
        phpTypeElementProvider.CLASS,

        // function ...
        phpTypeElementProvider.FUNCTION,

        // method ...
        phpTypeElementProvider.METHOD,

        // namespace Acme\XY {...
        phpTypeElementProvider.NAMESPACE,
    )

    /**
     * LBRACE and RBRACE are also junk. All of these except RBRACE reappear as callableBodyTokens.
     */
    override val statementListTokens = setOf(
        phpTypeElementProvider.GROUP_STATEMENT,
        phpTypeElementProvider.NON_LAZY_GROUP_STATEMENT,
        phpTypeElementProvider.LBRACE,
        phpTypeElementProvider.RBRACE, // '}'
    )

    override val callableDeclarationTokens = setOf(
        phpTypeElementProvider.FUNCTION,
        phpTypeElementProvider.METHOD,
    )

    override val callableBodyTokens = setOf(
        phpTypeElementProvider.GROUP_STATEMENT,
        phpTypeElementProvider.NON_LAZY_GROUP_STATEMENT,
        phpTypeElementProvider.LBRACE,
    )

    /**
     * union returns a new set, so entries shared by the provider's collections are kept only once.
     * MODIFIER_LIST is also a declaration prefix.
     */
    override val anchorKeywordsTokens = setOf(
        phpTypeElementProvider.MODIFIER_LIST,
        phpTypeElementProvider.PHP_OPEN_TAG,
    ).union(
        phpTypeElementProvider.ANCHOR_KEYWORDS
    ).union(
        phpTypeElementProvider.MODIFIER_PREFIXES
    )

    override val declarationPrefixTokens = setOf(
        phpTypeElementProvider.ATTRIBUTE_LIST,
        phpTypeElementProvider.MODIFIER_LIST,
    ).union(
        commentTokens
    ).union(
        phpTypeElementProvider.MODIFIER_PREFIXES
    )

    override val declarationSuffixTokens = setOf(
        phpTypeElementProvider.RBRACE,
        phpTypeElementProvider.SEMICOLON,
    )

    override val atomicDeclarationTokens = setOf(
        phpTypeElementProvider.RETURN_EXPRESSION,
        phpTypeElementProvider.ASSIGNMENT_EXPRESSION,
    )

    override val junkTokens = setOf(
        phpTypeElementProvider.LBRACE,
        phpTypeElementProvider.RBRACE,
        phpTypeElementProvider.WHITE_SPACE,
        phpTypeElementProvider.SEMICOLON,
    )

    // Leading comments are not part of the header.
    override fun postProcessHeaderTokens(
        node: EmbSyntaxNode,
        tokens: List<EmbSyntaxNode>
    ): List<EmbSyntaxNode> {
        // Only the leading run is removed. For example, [DOC_COMMENT, LINE_COMMENT, FUNCTION,
        // C_COMMENT] becomes [FUNCTION, C_COMMENT], and an empty or all-comment list becomes
        // empty.
        return tokens.dropWhile {
            it.type isIn commentTokens
        }
    }
}
