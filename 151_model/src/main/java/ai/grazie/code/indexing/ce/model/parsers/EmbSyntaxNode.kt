package ai.grazie.code.indexing.ce.model.parsers

/**
 * A parser-neutral syntax node: its type, text and offsets in the parsed text (the end exclusive),
 * and its place in the tree.
 */
interface EmbSyntaxNode {
    val type: EmbSyntaxElementType<*>
    val text: CharSequence
    val startOffset: Long
    val endOffset: Long

    fun children(): Sequence<EmbSyntaxNode>
    fun parent(): EmbSyntaxNode?
    fun nextSibling(): EmbSyntaxNode?
    fun prevSibling(): EmbSyntaxNode?

    fun getTextAsStr(): String = text.toString()

    /** The parser's message when this node marks a syntax error. */
    val errorMessage: String? get() = null
}

/** A parser's element type; two wrappers of the same type are equal. */
interface EmbSyntaxElementType<out BaseElementType> {
    val element: BaseElementType
    val name: String get() = element.toString()
}
