package ai.grazie.code.indexing.ce.model.parsers

/**
 * Lists the syntax element types a Python structure pass works with: function and class
 * declarations, string literals, expression statements, statement lists, decorators, comments,
 * colons, line breaks and whitespace.
 */
interface EmbPythonElementTypeProvider<BaseElementType> {
    val FUNCTION_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val CLASS_DECLARATION: EmbSyntaxElementType<BaseElementType>
    val STRING_LITERAL_EXPRESSION: EmbSyntaxElementType<BaseElementType>
    val EXPRESSION_STATEMENT: EmbSyntaxElementType<BaseElementType>
    val STATEMENT_LIST: EmbSyntaxElementType<BaseElementType>
    /**
     * DECORATOR_LIST, ASYNC_KEYWORD and RPAR default to null, so consumers must handle their
     * absence.
     */
    val DECORATOR_LIST: EmbSyntaxElementType<BaseElementType>?
        get() = null

    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<BaseElementType>>
        get() = emptySet()

    val END_OF_LINE_COMMENT: EmbSyntaxElementType<BaseElementType>
    val COLON: EmbSyntaxElementType<BaseElementType>
    val LINE_BREAK: EmbSyntaxElementType<BaseElementType>
    /**
     * A set despite the singular name, so several token types can count as whitespace.
     */
    val WHITESPACE: Set<EmbSyntaxElementType<BaseElementType>>
    val ASYNC_KEYWORD: EmbSyntaxElementType<BaseElementType>?
        get() = null
    val RPAR: EmbSyntaxElementType<BaseElementType>?
        get() = null
}
