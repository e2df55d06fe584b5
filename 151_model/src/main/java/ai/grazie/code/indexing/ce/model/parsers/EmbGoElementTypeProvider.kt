/*
 * Supplies the Go syntax element types that shared code checks against: declarations, bodies,
 * comments and punctuation. This lets that code work without depending on a concrete parser's own
 * types. The type parameter is covariant, so a provider of a narrower element type can stand in
 * for a broader one.
 */
package ai.grazie.code.indexing.ce.model.parsers

interface EmbGoElementTypeProvider<out BaseElementType> {
    val FUNCTION_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val METHOD_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val TYPE_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val BLOCK: EmbSyntaxElementType<BaseElementType>
    val STRUCT_TYPE: EmbSyntaxElementType<BaseElementType>
    val INTERFACE_TYPE: EmbSyntaxElementType<BaseElementType>
    /**
     * This is the only member with a default, an empty set, so implementations may leave it out.
     */
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<BaseElementType>>
        get() = emptySet()
    val LINE_COMMENT: EmbSyntaxElementType<BaseElementType>
    val MULTILINE_COMMENT: EmbSyntaxElementType<BaseElementType>

    val PACKAGE_CLAUSE: EmbSyntaxElementType<BaseElementType>
    val IMPORT_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val LBRACE: EmbSyntaxElementType<BaseElementType>
    val RBRACE: EmbSyntaxElementType<BaseElementType>
    val SEMICOLON: EmbSyntaxElementType<BaseElementType>
    /**
     * This is a set, so several token kinds can all count as whitespace.
     */
    val WHITESPACES: Set<EmbSyntaxElementType<BaseElementType>>
}
