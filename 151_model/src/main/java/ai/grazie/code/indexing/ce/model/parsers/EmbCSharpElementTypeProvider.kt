/*
 * Lists the syntax element types a C# structure pass works with: declarations, block lists,
 * comments, attributes, variable definitions, braces, semicolons and whitespace. Each is wrapped
 * for the host's own base element type. Implementers must supply every value except
 * ANCHOR_KEYWORDS and MODIFIER_PREFIXES.
 */
package ai.grazie.code.indexing.ce.model.parsers

interface EmbCSharpElementTypeProvider<BaseElementType> {
    val DELEGATE_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val CLASS_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val ENUM_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val CONSTRUCTOR_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val DESTRUCTOR_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val METHOD_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val NAMESPACE_BLOCK_DECLARATION: EmbSyntaxElementType<BaseElementType>

    /**
     * Defaults to an empty set, so a provider that does not override it contributes no anchor
     * keywords.
     */
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<BaseElementType>>
        get() = emptySet()

    val BLOCK_LIST: EmbSyntaxElementType<BaseElementType>

    val END_OF_LINE_COMMENT: EmbSyntaxElementType<BaseElementType>
    val C_STYLE_COMMENT: EmbSyntaxElementType<BaseElementType>

    val ATTRIBUTE_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val VARIABLE_DEFINITION_STATEMENT: EmbSyntaxElementType<BaseElementType>

    val LBRACE: EmbSyntaxElementType<BaseElementType>
    val RBRACE: EmbSyntaxElementType<BaseElementType>
    val SEMICOLON: EmbSyntaxElementType<BaseElementType>
    val WHITESPACES: Set<EmbSyntaxElementType<BaseElementType>>
    /**
     * Also empty unless overridden, so consumers must work when no modifier prefixes are given.
     */
    val MODIFIER_PREFIXES: Set<EmbSyntaxElementType<BaseElementType>>
        get() = emptySet()
}
