/*
 * Supplies the PHP syntax element types that shared code checks against: declarations, namespaces,
 * statements, expressions, comments, whitespace and punctuation. This lets that code work without
 * depending on a concrete parser's own types. The covariant type parameter lets a provider of a
 * narrower element type stand in for a broader one.
 */
package ai.grazie.code.indexing.ce.model.parsers

interface EmbPhpElementTypeProvider<out BaseElementType> {
    val CLASS: EmbSyntaxElementType<BaseElementType>
    val FUNCTION: EmbSyntaxElementType<BaseElementType>
    val METHOD: EmbSyntaxElementType<BaseElementType>
    val NAMESPACE: EmbSyntaxElementType<BaseElementType>

    /**
     * Unlike the Go provider, this has no default, so every implementation must supply it.
     */
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<BaseElementType>>
    val GROUP_STATEMENT: EmbSyntaxElementType<BaseElementType>
    val NON_LAZY_GROUP_STATEMENT: EmbSyntaxElementType<BaseElementType>
    val PHP_OPEN_TAG: EmbSyntaxElementType<BaseElementType>
    val ATTRIBUTE_LIST: EmbSyntaxElementType<BaseElementType>
    val RETURN_EXPRESSION: EmbSyntaxElementType<BaseElementType>
    val ASSIGNMENT_EXPRESSION: EmbSyntaxElementType<BaseElementType>

    /**
     * PHP has three comment kinds, so code that skips comments has to check all of them.
     */
    val C_COMMENT: EmbSyntaxElementType<BaseElementType>
    val LINE_COMMENT: EmbSyntaxElementType<BaseElementType>
    val DOC_COMMENT: EmbSyntaxElementType<BaseElementType>

    val WHITE_SPACE: EmbSyntaxElementType<BaseElementType>

    val LBRACE: EmbSyntaxElementType<BaseElementType>
    val RBRACE: EmbSyntaxElementType<BaseElementType>
    val SEMICOLON: EmbSyntaxElementType<BaseElementType>
    val MODIFIER_LIST: EmbSyntaxElementType<BaseElementType>

    /**
     * This is a set, so several element types can all count as modifier prefixes.
     */
    val MODIFIER_PREFIXES: Set<EmbSyntaxElementType<BaseElementType>>
}
