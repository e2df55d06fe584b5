/*
 * Adapts the shared declaration extractor to Java by handing it Java token sets, drawn from the
 * element type provider, that mark anchors, bodies, prefixes, suffixes and junk. The base class
 * drives the walk over the syntax tree; this class only trims what it produces. Headers lose
 * leading doc comments and annotations, and whole declaration strings lose annotations before the
 * base post-processing runs.
 */
package ai.grazie.code.indexing.lang.java

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbJavaElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase

class JavaCodeDeclarationExtractor<Path, BaseElementType>(
    languageProvider: EmbLanguageProvider<Path>,
    private val javaElementTypeProvider: EmbJavaElementTypeProvider<BaseElementType>
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(languageProvider) {
    override val languages: Set<EmbLanguage> = setOf(EmbLanguage.Java)

    override val chunkLengthLimit: Int = 2_000

    /**
     * Methods, classes and annotation methods are the declarations that anchor a chunk.
     */
    override val anchorDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        javaElementTypeProvider.METHOD,
        javaElementTypeProvider.CLASS,
        javaElementTypeProvider.ANNOTATION_METHOD
    )

    override val anchorKeywordsTokens: Set<EmbSyntaxElementType<BaseElementType>> = javaElementTypeProvider.ANCHOR_KEYWORDS

    override val statementListTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        javaElementTypeProvider.LBRACE,
        javaElementTypeProvider.BLOCK_STATEMENT,
        javaElementTypeProvider.CODE_BLOCK
    )

    /**
     * setOfNotNull drops any of these provider entries that is null.
     */
    override val declarationPrefixTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOfNotNull(
        javaElementTypeProvider.DOC_COMMENT,
        javaElementTypeProvider.END_OF_LINE_COMMENT,
        javaElementTypeProvider.MODIFIER_LIST
    )

    override val declarationSuffixTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOfNotNull(
        javaElementTypeProvider.RBRACE,
        javaElementTypeProvider.RPAR
    )

    /**
     * LBRACE also appears in statementListTokens, so an opening brace both marks a body and counts
     * as junk.
     */
    override val junkTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOfNotNull(
        javaElementTypeProvider.LBRACE,
        javaElementTypeProvider.RBRACE,
        javaElementTypeProvider.SEMICOLON,
        javaElementTypeProvider.PACKAGE_STATEMENT
    )

    override fun postProcessHeaderTokens(
        node: EmbSyntaxNode,
        tokens: List<EmbSyntaxNode>
    ): List<EmbSyntaxNode> {
        // Only doc comments at the very start are dropped, so the header then begins at the next
        // token, such as the modifier list.
        return super.postProcessHeaderTokens(node, tokens)
            .dropWhile { it.type == javaElementTypeProvider.DOC_COMMENT }
    }

    override fun postProcessHeaderString(node: EmbSyntaxNode, header: String): String {
        // Annotations are stripped after the base header processing here but before it in
        // postProcessDeclarationString.
        return removeAnnotations(super.postProcessHeaderString(node, header))
    }

    override fun postProcessDeclarationString(declarationStr: String): String {
        return super.postProcessDeclarationString(removeAnnotations(declarationStr))
    }

    private fun removeAnnotations(str: String): String {
        return str.replace("@Override", "")
            .replace("@NotNull", "")
            .trim()
    }
}
