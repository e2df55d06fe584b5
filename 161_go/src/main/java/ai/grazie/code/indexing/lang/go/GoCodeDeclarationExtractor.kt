/*
 * Supplies CodeDeclarationExtractorBase with Go token sets from the element type provider: which
 * nodes are comments, which declarations anchor a chunk, which nodes open bodies, and which tokens
 * are noise. It also strips comment tokens from declaration headers.
 */
package ai.grazie.code.indexing.lang.go

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbGoElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase
import ai.grazie.code.indexing.chunk.isIn

class GoCodeDeclarationExtractor<Path : Any, BaseElementType : Any>(
    languageProvider: EmbLanguageProvider<Path>,
    goElementTypeProvider: EmbGoElementTypeProvider<BaseElementType>
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(languageProvider) {
    override val languages: Set<EmbLanguage> = setOf(EmbLanguage.Go)

    override val chunkLengthLimit: Int = 2000

    override val commentTokens = setOf(
        goElementTypeProvider.LINE_COMMENT,
        goElementTypeProvider.MULTILINE_COMMENT,
    )

    /**
     * Only functions, methods and type declarations anchor a chunk.
     */
    override val anchorDeclarationTokens = setOf(
        goElementTypeProvider.FUNCTION_DECLARATION,
        goElementTypeProvider.METHOD_DECLARATION,
        goElementTypeProvider.TYPE_DECLARATION,
    )

    override val anchorKeywordsTokens = goElementTypeProvider.ANCHOR_KEYWORDS

    /**
     * LBRACE is also in junkTokens below, so it counts both as a body opener and as noise.
     */
    override val statementListTokens = setOf(
        goElementTypeProvider.BLOCK,
        goElementTypeProvider.STRUCT_TYPE,
        goElementTypeProvider.INTERFACE_TYPE,
        goElementTypeProvider.LBRACE,
    )

    /**
     * The comment set doubles as the prefix set, so postProcessHeaderTokens drops exactly the
     * tokens counted as comments.
     */
    override val declarationPrefixTokens = commentTokens
    override val declarationSuffixTokens = setOf(goElementTypeProvider.RBRACE)

    /**
     * union merges the listed tokens with every type in WHITESPACES into one set.
     */
    override val junkTokens = setOf(
        goElementTypeProvider.LBRACE,
        goElementTypeProvider.RBRACE,
        goElementTypeProvider.SEMICOLON,
        goElementTypeProvider.PACKAGE_CLAUSE,
        goElementTypeProvider.IMPORT_DECLARATION,
    ).union(goElementTypeProvider.WHITESPACES)

    // Comments preceding a declaration are not part of its header.
    override fun postProcessHeaderTokens(
        node: EmbSyntaxNode,
        tokens: List<EmbSyntaxNode>
    ) = tokens.filter { token -> !token.type.isIn(declarationPrefixTokens) }
}
