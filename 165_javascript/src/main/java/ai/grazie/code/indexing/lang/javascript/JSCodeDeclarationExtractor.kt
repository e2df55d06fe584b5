/*
 * Tailors a shared declaration extractor to JavaScript and TypeScript by filling its abstract
 * token sets with element types taken from an injected provider. The extractor stores no state
 * beyond these sets, its language and a fixed chunk length limit; everything else is inherited
 * from CodeDeclarationExtractorBase.
 */
package ai.grazie.code.indexing.lang.javascript

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbJSElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase

public open class JSCodeDeclarationExtractor<Path : Any, BaseElementType>(
    languageProvider: EmbLanguageProvider<Path>,
    elementTypeProvider: EmbJSElementTypeProvider<BaseElementType>,
    language: EmbLanguage,
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(languageProvider) {
    private val jsElementTypeProvider = elementTypeProvider
    /**
     * Holds only the language passed in, so each instance serves one language.
     */
    override val languages: Set<EmbLanguage> = setOf(language)

    /**
     * A getter on an open class, so subclasses can override the fixed 2000.
     */
    override val chunkLengthLimit: Int
        get() = 2000

    /**
     * The JS and TS variants of functions and classes are both listed, so the same anchors serve an
     * extractor of either language; only TypeScript contributes an interface anchor.
     */
    override val anchorDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        jsElementTypeProvider.JS_FUNCTION,
        jsElementTypeProvider.JS_CLASS,
        jsElementTypeProvider.TS_FUNCTION,
        jsElementTypeProvider.TS_CLASS,
        jsElementTypeProvider.TS_INTERFACE,
    )

    override val anchorKeywordsTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        jsElementTypeProvider.ANCHOR_KEYWORDS

    /**
     * An opening brace counts as a statement list alongside the provider's block statements.
     */
    override val statementListTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        jsElementTypeProvider.BLOCK_STATEMENTS +
                jsElementTypeProvider.LBRACE

    /**
     * Attribute lists and every comment type the provider reports count as prefix tokens.
     */
    override val declarationPrefixTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        setOf(jsElementTypeProvider.ATTR_LIST) + jsElementTypeProvider.COMMENTS

    /**
     * LBRACE and RBRACE appear both here and among the suffix tokens, so a brace matches either
     * set.
     */
    override val junkTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        setOf(
            jsElementTypeProvider.RBRACE,
            jsElementTypeProvider.LBRACE,
            jsElementTypeProvider.WHITE_SPACE,
            jsElementTypeProvider.SEMICOLON
        )

    override val declarationSuffixTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        setOf(
            jsElementTypeProvider.ARGUMENT_LIST,
            jsElementTypeProvider.LPAR,
            jsElementTypeProvider.RPAR,
            jsElementTypeProvider.RBRACE,
            jsElementTypeProvider.LBRACE
        )
}
