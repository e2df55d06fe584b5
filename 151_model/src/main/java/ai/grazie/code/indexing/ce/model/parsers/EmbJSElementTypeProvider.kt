/*
 * Lists the syntax element types a JavaScript and TypeScript structure pass works with. Function
 * expressions and properties, variable types, comments and block statements are sets, so one role
 * can be filled by several element types. Classes, functions, interfaces, type aliases,
 * punctuation, argument lists and attribute lists each take a single type. No member has a
 * default.
 */
package ai.grazie.code.indexing.ce.model.parsers

interface EmbJSElementTypeProvider<BaseElementType> {
    /**
     * Sets because more than one element type can stand for a function expression or a function
     * property.
     */
    val FUNCTION_EXPRESSIONS: Set<EmbSyntaxElementType<BaseElementType>>
    val FUNCTION_PROPERTIES: Set<EmbSyntaxElementType<BaseElementType>>
    val VARIABLE_STATEMENT: EmbSyntaxElementType<BaseElementType>
    val FIELD_STATEMENT: EmbSyntaxElementType<BaseElementType>
    val VARIABLE: EmbSyntaxElementType<BaseElementType>
    val VARIABLE_TYPES: Set<EmbSyntaxElementType<BaseElementType>>
    val JS_CLASS: EmbSyntaxElementType<BaseElementType>
    val JS_FUNCTION: EmbSyntaxElementType<BaseElementType>
    val TS_FUNCTION: EmbSyntaxElementType<BaseElementType>
    val TS_CLASS: EmbSyntaxElementType<BaseElementType>
    val TS_INTERFACE: EmbSyntaxElementType<BaseElementType>
    val TS_TYPE_ALIAS: EmbSyntaxElementType<BaseElementType>
    /**
     * Unlike every other provider in these files that declares it, ANCHOR_KEYWORDS has no
     * empty-set default here, so each implementation must supply it.
     */
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<BaseElementType>>

    val RPAR: EmbSyntaxElementType<BaseElementType>
    val COMMA: EmbSyntaxElementType<BaseElementType>
    val COMMENTS: Set<EmbSyntaxElementType<BaseElementType>>
    val LPAR: EmbSyntaxElementType<BaseElementType>
    val RBRACE: EmbSyntaxElementType<BaseElementType>
    val LBRACE: EmbSyntaxElementType<BaseElementType>
    val SEMICOLON: EmbSyntaxElementType<BaseElementType>
    /**
     * A single type, whereas the C#, C++ and Kotlin providers use a set for whitespace.
     */
    val WHITE_SPACE: EmbSyntaxElementType<BaseElementType>
    val BLOCK_STATEMENTS: Set<EmbSyntaxElementType<BaseElementType>>
    val ARGUMENT_LIST: EmbSyntaxElementType<BaseElementType>
    val PAR_EXPRESSION: EmbSyntaxElementType<BaseElementType>
    val ATTR_LIST: EmbSyntaxElementType<BaseElementType>
}
