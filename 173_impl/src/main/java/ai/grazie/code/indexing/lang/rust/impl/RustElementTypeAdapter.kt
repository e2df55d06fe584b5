/*
 * Maps element types from the Rust parser (RsElementTypes, RustParserDefinition and the platform
 * TokenType) onto the language-neutral EmbSyntaxElementType values that EmbRustElementTypeProvider
 * requires. Generic indexing code can then recognise Rust declarations, bodies, comments, imports,
 * attributes and delimiters without depending on the Rust parser. Each property wraps one
 * IElementType in an EmbSyntaxElementTypeAdapter through createAdapter. Because this is an object,
 * all wrappers are built once when the singleton initialises, and every user shares them.
 */
package ai.grazie.code.indexing.lang.rust.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbRustElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import org.rust.lang.core.parser.RustParserDefinition
import org.rust.lang.core.psi.RsElementTypes

object RustElementTypeAdapter : EmbRustElementTypeProvider<IElementType> {
    override val FUNCTION: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.FUNCTION)
    override val STRUCT_ITEM: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.STRUCT_ITEM)
    override val ENUM_ITEM: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.ENUM_ITEM)
    override val TRAIT_ITEM: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.TRAIT_ITEM)
    override val IMPL_ITEM: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.IMPL_ITEM)
    override val TYPE_ALIAS: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.TYPE_ALIAS)
    /**
     * BLOCK, MEMBERS and BLOCK_FIELDS are the body nodes, while the properties above them are the
     * whole item nodes.
     */
    override val BLOCK: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.BLOCK)
    override val MEMBERS: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.MEMBERS)
    override val BLOCK_FIELDS: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.BLOCK_FIELDS)
    /**
     * These are keyword tokens, not item nodes: fn, struct, enum, trait, impl and the type
     * keyword, which matches TYPE_KW rather than the TYPE_ALIAS node above.
     */
    override val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<IElementType>> = setOf(
        createAdapter(RsElementTypes.FN), createAdapter(RsElementTypes.STRUCT), createAdapter(RsElementTypes.ENUM), createAdapter(RsElementTypes.TRAIT), createAdapter(RsElementTypes.IMPL), createAdapter(RsElementTypes.TYPE_KW)
    )

    /**
     * The comment token types come from RustParserDefinition, not RsElementTypes. Plain and outer
     * doc comments are covered, each in line and block form.
     */
    override val EOL_COMMENT: EmbSyntaxElementType<IElementType> = createAdapter(RustParserDefinition.EOL_COMMENT)
    override val BLOCK_COMMENT: EmbSyntaxElementType<IElementType> = createAdapter(RustParserDefinition.BLOCK_COMMENT)
    override val OUTER_EOL_DOC_COMMENT: EmbSyntaxElementType<IElementType> = createAdapter(RustParserDefinition.OUTER_EOL_DOC_COMMENT)
    override val OUTER_BLOCK_DOC_COMMENT: EmbSyntaxElementType<IElementType> = createAdapter(RustParserDefinition.OUTER_BLOCK_DOC_COMMENT)

    override val USE_ITEM: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.USE_ITEM)
    override val EXTERN_CRATE_ITEM: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.EXTERN_CRATE_ITEM)

    override val INNER_ATTR: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.INNER_ATTR)
    override val OUTER_ATTR: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.OUTER_ATTR)

    /**
     * Brace and semicolon tokens are exposed as single types, not sets.
     */
    override val LBRACE: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.LBRACE)
    override val RBRACE: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.RBRACE)
    override val SEMICOLON: EmbSyntaxElementType<IElementType> = createAdapter(RsElementTypes.SEMICOLON)

    /**
     * This set holds exactly one member, the platform's generic whitespace token.
     */
    override val WHITESPACES: Set<EmbSyntaxElementType<IElementType>> = setOf(createAdapter(TokenType.WHITE_SPACE) )

    /**
     * Each call creates a new wrapper, so every property holds its own adapter instance.
     */
    private fun createAdapter(type: IElementType): EmbSyntaxElementType<IElementType> {
        return EmbSyntaxElementTypeAdapter(type)
    }

}
