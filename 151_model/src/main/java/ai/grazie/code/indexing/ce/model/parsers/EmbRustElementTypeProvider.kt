/*
 * Lists the element types a Rust declaration extractor matches nodes against, so the extractor
 * stays independent of any concrete parser. Implementations supply each type wrapped as an
 * EmbSyntaxElementType. The two Set members group keywords and whitespace tokens so that
 * membership can be tested with isIn.
 */
package ai.grazie.code.indexing.ce.model.parsers

/** The Rust node and token types that the Rust declaration extractor asks for. */
interface EmbRustElementTypeProvider<out BaseElementType> {
    val FUNCTION: EmbSyntaxElementType<BaseElementType>
    val STRUCT_ITEM: EmbSyntaxElementType<BaseElementType>
    val ENUM_ITEM: EmbSyntaxElementType<BaseElementType>
    val TRAIT_ITEM: EmbSyntaxElementType<BaseElementType>
    val IMPL_ITEM: EmbSyntaxElementType<BaseElementType>
    val TYPE_ALIAS: EmbSyntaxElementType<BaseElementType>
    val BLOCK: EmbSyntaxElementType<BaseElementType>
    val MEMBERS: EmbSyntaxElementType<BaseElementType>
    val BLOCK_FIELDS: EmbSyntaxElementType<BaseElementType>
    /**
     * Tested by set membership, so it relies on the wrappers' value equality and hash codes.
     */
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<BaseElementType>>
    val EOL_COMMENT: EmbSyntaxElementType<BaseElementType>
    val BLOCK_COMMENT: EmbSyntaxElementType<BaseElementType>
    val OUTER_EOL_DOC_COMMENT: EmbSyntaxElementType<BaseElementType>
    val OUTER_BLOCK_DOC_COMMENT: EmbSyntaxElementType<BaseElementType>
    val USE_ITEM: EmbSyntaxElementType<BaseElementType>
    val EXTERN_CRATE_ITEM: EmbSyntaxElementType<BaseElementType>
    val INNER_ATTR: EmbSyntaxElementType<BaseElementType>
    val OUTER_ATTR: EmbSyntaxElementType<BaseElementType>
    val LBRACE: EmbSyntaxElementType<BaseElementType>
    val RBRACE: EmbSyntaxElementType<BaseElementType>
    val SEMICOLON: EmbSyntaxElementType<BaseElementType>
    val WHITESPACES: Set<EmbSyntaxElementType<BaseElementType>>
}
