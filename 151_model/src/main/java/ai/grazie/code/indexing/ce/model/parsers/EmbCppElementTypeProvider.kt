/*
 * Lists the syntax element types a C++ structure pass works with. These cover namespaces,
 * functions, methods, constructors, destructors, operators, typedefs, classes, structs, unions and
 * enums, plus comments, templates, access specifiers, preprocessor nodes, braces, semicolons and
 * whitespace. Each is wrapped for the host's own base element type.
 */
package ai.grazie.code.indexing.ce.model.parsers

interface EmbCppElementTypeProvider<BaseElementType> {
    val NAMESPACE_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val FUNCTION_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val METHOD_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val CONSTRUCTOR_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val DESTRUCTOR_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val OPERATOR_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val TYPEDEF_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val CLASS_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val STRUCT_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val UNION_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val ENUM_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val BLOCK_LIST: EmbSyntaxElementType<BaseElementType>

    /**
     * This is the only member with a default, an empty set; every other type here must be provided
     * by each implementation.
     */
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<BaseElementType>>
        get() = emptySet()

    val EOL_COMMENT: EmbSyntaxElementType<BaseElementType>
    val BLOCK_COMMENT: EmbSyntaxElementType<BaseElementType>

    val TEMPLATE_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val TYPEDEF_KEYWORD: EmbSyntaxElementType<BaseElementType>
    val ACCESS_SPECIFIER: EmbSyntaxElementType<BaseElementType>

    val PP_DIRECTIVE: EmbSyntaxElementType<BaseElementType>
    val PP_INCLUDES_LIST: EmbSyntaxElementType<BaseElementType>

    val LBRACE: EmbSyntaxElementType<BaseElementType>
    val RBRACE: EmbSyntaxElementType<BaseElementType>
    val SEMICOLON: EmbSyntaxElementType<BaseElementType>
    /**
     * Whitespace is a set, so more than one token type can count as whitespace.
     */
    val WHITESPACES: Set<EmbSyntaxElementType<BaseElementType>>
}
