/*
 * Wraps the Kotlin parser's node and token types in EmbSyntaxElementTypeAdapter, so the shared
 * Kotlin declaration extractor can match syntax nodes through the EmbKotlinElementTypeProvider
 * interface. Every adapter is created once, when the object is initialized.
 */
package ai.grazie.code.indexing.lang.kotlin.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbKotlinElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter
import fleet.com.intellij.psi.tree.IElementType
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

/** The Kotlin node and token types that the Kotlin declaration extractor asks for. */
object KotlinElementTypeAdapter : EmbKotlinElementTypeProvider<IElementType> {
    /**
     * Shared helper for every property below.
     */
    private fun IElementType.createAdapter(): EmbSyntaxElementType<IElementType> = EmbSyntaxElementTypeAdapter(this)

    override val CLASS = KtNodeTypes.CLASS.createAdapter()
    override val FUN = KtNodeTypes.FUN.createAdapter()
    override val SECONDARY_CONSTRUCTOR = KtNodeTypes.SECONDARY_CONSTRUCTOR.createAdapter()
    override val OBJECT_DECLARATION = KtNodeTypes.OBJECT_DECLARATION.createAdapter()
    override val CLASS_BODY = KtNodeTypes.CLASS_BODY.createAdapter()
    override val BLOCK = KtNodeTypes.BLOCK.createAdapter()
    override val DOT_QUALIFIED_EXPRESSION = KtNodeTypes.DOT_QUALIFIED_EXPRESSION.createAdapter()
    override val PROPERTY = KtNodeTypes.PROPERTY.createAdapter()
    override val PROPERTY_DELEGATE = KtNodeTypes.PROPERTY_DELEGATE.createAdapter()
    override val BLOCK_COMMENT = KtTokens.BLOCK_COMMENT.createAdapter()
    override val DOC_COMMENT = KtTokens.DOC_COMMENT.createAdapter()
    override val EOL_COMMENT = KtTokens.EOL_COMMENT.createAdapter()
    override val LBRACE = KtTokens.LBRACE.createAdapter()
    override val RBRACE = KtTokens.RBRACE.createAdapter()
    override val RPAR = KtTokens.RPAR.createAdapter()
    override val SEMICOLON = KtTokens.SEMICOLON.createAdapter()
    /**
     * Every type in KtTokens.WHITESPACES is wrapped and collected into a HashSet, so whitespace is
     * matched by set membership rather than by a single type.
     */
    override val WHITESPACES = KtTokens.WHITESPACES.mapTo(HashSet()) { it.createAdapter() }
    override val MODIFIER_LIST = KtNodeTypes.MODIFIER_LIST.createAdapter()
}
