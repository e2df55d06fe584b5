/*
 * Bridges the platform parser to the parser-neutral node model. EmbParserAdapter parses the text
 * and wraps the root, and every navigation call wraps the node it reaches in a new
 * EmbSyntaxNodeAdapter. Because wrappers are created afresh, wrapper identity means nothing.
 * Equality instead compares the wrapped node by reference and the wrapped element type by value.
 */
package ai.grazie.code.indexing.parser.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbParser
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.insight.psi.Parser
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/** Wraps a parser element type; equal when the wrapped types are equal. */
class EmbSyntaxElementTypeAdapter(override val element: IElementType) : EmbSyntaxElementType<IElementType> {
    override fun equals(other: Any?): Boolean = other is EmbSyntaxElementTypeAdapter && other.element == element
    override fun hashCode(): Int = element.hashCode()
    override fun toString(): String = element.toString()
}

/** Parses with [parser] and exposes the tree as [EmbSyntaxNode]s. */
class EmbParserAdapter(private val parser: Parser) : EmbParser {
    override fun parse(text: CharSequence): EmbSyntaxNode = EmbSyntaxNodeAdapter(parser.parse(text, null))
}

private class EmbSyntaxNodeAdapter(private val node: SyntaxNode) : EmbSyntaxNode {
    override val type: EmbSyntaxElementType<*> = EmbSyntaxElementTypeAdapter(node.type)
    override val text: CharSequence get() = node.text
    override val startOffset: Long get() = node.startOffset.toLong()
    override val endOffset: Long get() = node.endOffset.toLong()
    /**
     * Only nodes of the parser's error element type carry a message, which gives their start
     * offset, for example "Syntax error at 42".
     */
    override val errorMessage: String? get() = if (node.type == TokenType.ERROR_ELEMENT) "Syntax error at ${node.startOffset}" else null

    /**
     * The mapping over the child sequence is lazy, so each child is wrapped only when the sequence
     * is iterated.
     */
    override fun children(): Sequence<EmbSyntaxNode> = node.children.map(::EmbSyntaxNodeAdapter)
    override fun parent(): EmbSyntaxNode? = node.parent()?.let(::EmbSyntaxNodeAdapter)
    override fun nextSibling(): EmbSyntaxNode? = node.nextSibling()?.let(::EmbSyntaxNodeAdapter)
    override fun prevSibling(): EmbSyntaxNode? = node.prevSibling()?.let(::EmbSyntaxNodeAdapter)

    /**
     * Two wrappers are equal only when they wrap the very same node, which matches the
     * identityHashCode below, so wrappers can serve as map keys.
     */
    override fun equals(other: Any?): Boolean = other is EmbSyntaxNodeAdapter && other.node === node
    override fun hashCode(): Int = System.identityHashCode(node)
    override fun toString(): String = node.toString()
}
