/*
 * Adapts a generic declaration extractor to Scala syntax trees by supplying the sets of node types
 * that the base class uses to find anchor declarations, bodies, leading comments and annotations,
 * closing tokens and filler tokens. Member definitions (functions, values, variables, given
 * aliases) count as anchors only when their span reaches a size threshold. A declaration's header
 * is built from its leading children up to its body, assignment or a nested function, and prefix
 * tokens are then filtered out of it.
 */
package ai.grazie.code.indexing.lang.scala

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbScalaElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase
import ai.grazie.code.indexing.chunk.isIn

class ScalaCodeDeclarationExtractor<Path, BaseElementType>(
    languageProvider: EmbLanguageProvider<Path>,
    private val scalaElementTypeProvider: EmbScalaElementTypeProvider<BaseElementType>
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(
    languageProvider
) {
    override val languages: Set<EmbLanguage> = setOf(EmbLanguage.Scala)
    override val chunkLengthLimit: Int = 2_000

    private val members = setOf(
        scalaElementTypeProvider.FUNCTION_DEFINITION,
        scalaElementTypeProvider.GIVEN_ALIAS_DEFINITION,
        scalaElementTypeProvider.VALUE_DEFINITION,
        scalaElementTypeProvider.VARIABLE_DEFINITION,
    )

    override val anchorDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType>> = members + setOf(
        scalaElementTypeProvider.CLASS_DEFINITION,
        scalaElementTypeProvider.OBJECT_DEFINITION,
        scalaElementTypeProvider.TRAIT_DEFINITION,
        scalaElementTypeProvider.ENUM_DEFINITION,
        scalaElementTypeProvider.GIVEN_DEFINITION,
        scalaElementTypeProvider.EXTENSION,
    )

    override val statementListTokens = setOf(
        scalaElementTypeProvider.TEMPLATE_BODY,
        scalaElementTypeProvider.EXTENSION_BODY,
        scalaElementTypeProvider.BLOCK,
        scalaElementTypeProvider.BLOCK_EXPRESSION,
    )

    /**
     * Stop set for header collection: reaching a body, an assignment or a nested function
     * definition ends the header.
     */
    private val headerEnds = statementListTokens + scalaElementTypeProvider.ASSIGN + scalaElementTypeProvider.FUNCTION_DEFINITION

    override val declarationPrefixTokens = setOf(
        scalaElementTypeProvider.DOC_COMMENT,
        scalaElementTypeProvider.LINE_COMMENT,
        scalaElementTypeProvider.BLOCK_COMMENT,
        scalaElementTypeProvider.ANNOTATIONS,
    )

    override val declarationSuffixTokens = setOf(
        scalaElementTypeProvider.RBRACE,
        scalaElementTypeProvider.END_MARKER,
    )

    override val junkTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        scalaElementTypeProvider.LBRACE,
        scalaElementTypeProvider.RBRACE,
        scalaElementTypeProvider.SEMICOLON,
    ) union scalaElementTypeProvider.WHITESPACES

    // Member declarations only count as anchors when they are large enough
    override fun isAnchorDeclaration(node: EmbSyntaxNode): Boolean {
        // For example, a 250-offset function definition is rejected because 250 < 300, while a
        // class passes whenever the base check accepts it.
        return super.isAnchorDeclaration(node) &&
                (!isIn(node.type, members) || size(node) >= MIN_MEMBER_ANCHOR_SIZE)
    }

    private fun size(node: EmbSyntaxNode): Long = node.endOffset - node.startOffset

    override fun isAnchorKeyword(node: EmbSyntaxNode): Boolean {
        val parent = node.parent() ?: return false
        // A child is the anchor keyword only if it starts exactly where its anchor parent starts,
        // that is, it is the parent's first token.
        return isAnchorDeclaration(parent) && node.startOffset == parent.startOffset
    }

    override fun headerTokensFor(node: EmbSyntaxNode): List<EmbSyntaxNode>? {
        if (!isAnchorDeclaration(node)) return null

        val header = mutableListOf<EmbSyntaxNode>()
        for (child in node.children()) {
            if (isIn(child.type, headerEnds)) break

            // An extends clause is flattened. Its children up to the first header-ending one are
            // taken, and scanning then stops, so no later sibling joins the header.
            if (child.type == scalaElementTypeProvider.EXTENDS_BLOCK) {
                header += child.children().takeWhile { !isIn(it.type, headerEnds) }
                break
            }

            header += child
        }
        // An anchor with no header children yields null, the same result as a non-anchor node.
        return header.ifEmpty { null }
    }

    /**
     * Comments and annotations are dropped from the header.
     */
    override fun postProcessHeaderTokens(
        node: EmbSyntaxNode,
        tokens: List<EmbSyntaxNode>
    ): List<EmbSyntaxNode> = tokens.filter { !isIn(it.type, declarationPrefixTokens) }

    private companion object {
        /**
         * Measured in offset units, as returned by size.
         */
        const val MIN_MEMBER_ANCHOR_SIZE = 300
    }
}
