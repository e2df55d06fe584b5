/*
 * Configures Python for the shared declaration extractor: it passes the language provider to
 * CodeDeclarationExtractorBase and overrides its token sets with Python element types, plus a hook
 * that trims header tokens.
 */
package ai.grazie.code.indexing.lang.python

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbPythonElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase

class PythonCodeDeclarationExtractor<Path, BaseElementType>(
    languageProvider: EmbLanguageProvider<Path>,
    private val pythonElementTypeProvider: EmbPythonElementTypeProvider<BaseElementType>
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(languageProvider) {
    override val languages = setOf(EmbLanguage.Python)
    override val chunkLengthLimit = 500

    /**
     * STATEMENT_LIST is listed here and also in statementListTokens, so it belongs to both sets.
     */
    override val anchorDeclarationTokens = setOf(
        pythonElementTypeProvider.FUNCTION_DECLARATION,
        pythonElementTypeProvider.CLASS_DECLARATION,
        pythonElementTypeProvider.STATEMENT_LIST
    )
    override val anchorKeywordsTokens = pythonElementTypeProvider.ANCHOR_KEYWORDS
    override val statementListTokens = setOf(pythonElementTypeProvider.STATEMENT_LIST)
    /**
     * setOfNotNull drops any of these types that the provider returns as null, so a missing type
     * makes the set smaller instead of adding null.
     */
    override val declarationPrefixTokens = setOfNotNull(
        pythonElementTypeProvider.END_OF_LINE_COMMENT,
        pythonElementTypeProvider.DECORATOR_LIST,
        pythonElementTypeProvider.ASYNC_KEYWORD
    )
    override val declarationSuffixTokens = setOfNotNull(pythonElementTypeProvider.RPAR)
    override val junkTokens = setOf(
        pythonElementTypeProvider.COLON, pythonElementTypeProvider.LINE_BREAK
    ) union pythonElementTypeProvider.WHITESPACE

    // Drops the colon that closes a Python declaration header
    override fun postProcessHeaderTokens(node: EmbSyntaxNode, tokens: List<EmbSyntaxNode>): List<EmbSyntaxNode> {
        // The emptiness check keeps last() from throwing, and only one trailing colon is removed,
        // so [def, f, (, ), :] becomes [def, f, (, )].
        return if (tokens.isNotEmpty() && tokens.last().type == pythonElementTypeProvider.COLON) {
            tokens.dropLast(1)
        } else {
            tokens
        }
    }
}
