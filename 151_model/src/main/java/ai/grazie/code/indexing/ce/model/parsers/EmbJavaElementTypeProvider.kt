package ai.grazie.code.indexing.ce.model.parsers

/**
 * Lists the syntax element types a Java structure pass works with: methods, classes, annotation
 * methods, blocks, comments, braces and semicolons. Each is wrapped for the host's own base
 * element type.
 */
interface EmbJavaElementTypeProvider<BaseElementType> {
    val METHOD: EmbSyntaxElementType<BaseElementType>
    val CLASS: EmbSyntaxElementType<BaseElementType>
    val ANNOTATION_METHOD: EmbSyntaxElementType<BaseElementType>

    val BLOCK_STATEMENT: EmbSyntaxElementType<BaseElementType>
    val CODE_BLOCK: EmbSyntaxElementType<BaseElementType>
    /**
     * MODIFIER_LIST, PACKAGE_STATEMENT and RPAR all default to null, so consumers must handle
     * their absence. ANCHOR_KEYWORDS defaults to an empty set.
     */
    val MODIFIER_LIST: EmbSyntaxElementType<BaseElementType>?
        get() = null
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<BaseElementType>>
        get() = emptySet()
    val PACKAGE_STATEMENT: EmbSyntaxElementType<BaseElementType>?
        get() = null

    val LBRACE: EmbSyntaxElementType<BaseElementType>
    val BLOCK_COMMENT: EmbSyntaxElementType<BaseElementType>
    val DOC_COMMENT: EmbSyntaxElementType<BaseElementType>
    val END_OF_LINE_COMMENT: EmbSyntaxElementType<BaseElementType>
    val RBRACE: EmbSyntaxElementType<BaseElementType>

    val RPAR: EmbSyntaxElementType<BaseElementType>?
        get() = null
    val SEMICOLON: EmbSyntaxElementType<BaseElementType>
}
