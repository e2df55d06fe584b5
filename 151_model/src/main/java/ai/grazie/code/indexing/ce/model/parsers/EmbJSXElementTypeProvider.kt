package ai.grazie.code.indexing.ce.model.parsers

/**
 * Adds separate JSX brace types on top of the JS provider and inherits every other member
 * unchanged.
 */
interface EmbJSXElementTypeProvider<BaseElementType> : EmbJSElementTypeProvider<BaseElementType> {
    val JSX_RBRACE: EmbSyntaxElementType<BaseElementType>
    val JSX_LBRACE: EmbSyntaxElementType<BaseElementType>
}
