/*
 * Supplies the base extractor with Swift element-type sets that mark declarations, bodies, leading
 * comments and attributes, closing tokens and junk, then narrows its hooks. A declaration is an
 * anchor only if its type is listed and it spans at least MIN_ANCHOR_SIZE offsets. Headers drop
 * prefix tokens, and variable headers are also cut to one line.
 */
package ai.grazie.code.indexing.lang.swift

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSwiftElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase
import ai.grazie.code.indexing.chunk.isIn

class SwiftCodeDeclarationExtractor<Path, BaseElementType>(
    languageProvider: EmbLanguageProvider<Path>,
    swiftElementTypeProvider: EmbSwiftElementTypeProvider<BaseElementType>,
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(languageProvider) {
    /**
     * Kept as a field so postProcessHeaderString can compare node types with VARIABLE_DECLARATION.
     */
    private val swiftElementTypeProvider = swiftElementTypeProvider

    override val languages: Set<EmbLanguage> = setOf(EmbLanguage.Swift)

    override val anchorDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        setOf(
            swiftElementTypeProvider.CLASS_DECLARATION,
            swiftElementTypeProvider.STRUCT_DECLARATION,
            swiftElementTypeProvider.ENUM_DECLARATION,
            swiftElementTypeProvider.PROTOCOL_DECLARATION,
            swiftElementTypeProvider.EXTENSION_DECLARATION,
            swiftElementTypeProvider.ACTOR_DECLARATION,
            swiftElementTypeProvider.FUNCTION_DECLARATION,
            swiftElementTypeProvider.INITIALIZER_DECLARATION,
            swiftElementTypeProvider.DEINITIALIZER_DECLARATION,
            swiftElementTypeProvider.SUBSCRIPT_DECLARATION,
            swiftElementTypeProvider.VARIABLE_DECLARATION
        )

    override val statementListTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        setOf(
            swiftElementTypeProvider.CODE_BLOCK,
            swiftElementTypeProvider.LAZY_CODE_BLOCK,
            swiftElementTypeProvider.IMPLICIT_GETTER,
            swiftElementTypeProvider.ACCESSOR_BLOCK,
            swiftElementTypeProvider.LBRACE
        )

    override val declarationPrefixTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        setOf(
            swiftElementTypeProvider.EOL_COMMENT,
            swiftElementTypeProvider.BLOCK_COMMENT,
            swiftElementTypeProvider.ATTRIBUTES
        )

    override val declarationSuffixTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        setOf(
            swiftElementTypeProvider.RBRACE,
            swiftElementTypeProvider.END_IF_DIRECTIVE
        )

    /**
     * LBRACE is listed both here and as a statement-list token.
     */
    override val junkTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        setOf(
            swiftElementTypeProvider.LBRACE,
            swiftElementTypeProvider.RBRACE,
            swiftElementTypeProvider.SEMICOLON
        ) union swiftElementTypeProvider.WHITESPACES

    /**
     * Length of the node's text span.
     */
    private fun EmbSyntaxNode.size() = endOffset - startOffset

    /**
     * Example: a function spanning offsets 100 to 350 has size 250, below 300, so it is not an
     * anchor even though its type is listed.
     */
    override fun isAnchorDeclaration(node: EmbSyntaxNode): Boolean =
        super.isAnchorDeclaration(node) && node.size() >= MIN_ANCHOR_SIZE

    override fun isAnchorKeyword(node: EmbSyntaxNode): Boolean {
        // A node without a parent is never an anchor keyword.
        val parentDeclaration = node.parent() ?: return false
        // Because the parent must pass isAnchorDeclaration, the leading token of a short
        // declaration is rejected too.
        return isAnchorDeclaration(parentDeclaration) && node.startOffset == parentDeclaration.startOffset
    }

    override fun postProcessHeaderTokens(node: EmbSyntaxNode, tokens: List<EmbSyntaxNode>): List<EmbSyntaxNode> {
        // Removes comments and attributes, so the header starts at the declaration itself.
        return tokens.filterNot {
            isIn(it.type, declarationPrefixTokens)
        }
    }

    override fun postProcessHeaderString(node: EmbSyntaxNode, header: String): String {
        return if (node.type != swiftElementTypeProvider.VARIABLE_DECLARATION) super.postProcessHeaderString(node, header)
        else super.postProcessHeaderString(node, header.trim().lineSequence().first().replace(trailingOpener, ""))
    }

    @Suppress("unused")
    private companion object {
        const val MIN_ANCHOR_SIZE = 300
        /**
         * Anchored with $, so it strips a brace or equals sign only at the end of the line.
         */
        val trailingOpener = Regex("""\s*[{=]\s*$""")
    }

    override val chunkLengthLimit: Int = 2000
}
