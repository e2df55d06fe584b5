package ai.grazie.code.indexing.ce.model.parsers

/**
 * Lists the syntax element types a Kotlin structure pass works with. These cover classes,
 * functions, secondary constructors, object declarations, class bodies, blocks, qualified
 * expressions, properties and their delegates, plus comments, braces, semicolons and whitespace.
 * Each is wrapped for the host's own base element type.
 */
interface EmbKotlinElementTypeProvider<BaseElementType> {
    val CLASS: EmbSyntaxElementType<BaseElementType>
    val FUN: EmbSyntaxElementType<BaseElementType>
    val SECONDARY_CONSTRUCTOR: EmbSyntaxElementType<BaseElementType>
    val OBJECT_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val CLASS_BODY: EmbSyntaxElementType<BaseElementType>
    val BLOCK: EmbSyntaxElementType<BaseElementType>
    val DOT_QUALIFIED_EXPRESSION: EmbSyntaxElementType<BaseElementType>
    val PROPERTY: EmbSyntaxElementType<BaseElementType>
    val PROPERTY_DELEGATE: EmbSyntaxElementType<BaseElementType>
    /**
     * Empty unless overridden, so a provider may contribute no anchor keywords.
     */
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<BaseElementType>>
        get() = emptySet()

    val BLOCK_COMMENT: EmbSyntaxElementType<BaseElementType>
    val DOC_COMMENT: EmbSyntaxElementType<BaseElementType>
    val EOL_COMMENT: EmbSyntaxElementType<BaseElementType>
    val LBRACE: EmbSyntaxElementType<BaseElementType>
    val RBRACE: EmbSyntaxElementType<BaseElementType>
    /**
     * RPAR and MODIFIER_LIST both default to null, so code reading them must handle a missing
     * type.
     */
    val RPAR: EmbSyntaxElementType<BaseElementType>?
        get() = null

    val SEMICOLON: EmbSyntaxElementType<BaseElementType>
    val WHITESPACES: Set<EmbSyntaxElementType<BaseElementType>>
    val MODIFIER_LIST: EmbSyntaxElementType<BaseElementType>?
        get() = null
}
