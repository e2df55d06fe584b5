/*
 * Exposes the Swift parser's element types to the language-neutral embedding layer, which names
 * node kinds such as declarations, code blocks, comments and braces through
 * EmbSwiftElementTypeProvider. Each property wraps one IElementType from SwiftParserTypes in an
 * EmbSyntaxElementTypeAdapter, created once when the object is initialized, so a caller reading a
 * property gets the same wrapper instance every time. Whitespace is the exception: it is a set
 * built from every type in the Swift lexer's whitespace token set rather than from a single parser
 * type.
 */
package ai.grazie.code.indexing.lang.swift.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbSwiftElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.swift.SwiftParserTypes
import fleet.com.jetbrains.swift.lexer.SwiftTokenTypes

object SwiftElementTypeAdapter : EmbSwiftElementTypeProvider<IElementType> {
    /**
     * Single place where wrapping happens; every property below goes through it, so changing the
     * adapter class changes all mappings at once.
     */
    private fun createAdapter(type: IElementType): EmbSyntaxElementType<IElementType> =
        EmbSyntaxElementTypeAdapter(type)

    override val CLASS_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.CLASS_DECLARATION)
    override val STRUCT_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.STRUCT_DECLARATION)
    override val ENUM_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.ENUM_DECLARATION)
    override val PROTOCOL_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.PROTOCOL_DECLARATION)
    override val EXTENSION_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.EXTENSION_DECLARATION)
    override val ACTOR_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.ACTOR_DECLARATION)
    override val FUNCTION_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.FUNCTION_DECLARATION)
    override val INITIALIZER_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.INITIALIZER_DECLARATION)
    override val DEINITIALIZER_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.DEINITIALIZER_DECLARATION)
    override val SUBSCRIPT_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.SUBSCRIPT_DECLARATION)
    override val VARIABLE_DECLARATION: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.VARIABLE_DECLARATION)

    override val CODE_BLOCK: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.CODE_BLOCK)
    override val LAZY_CODE_BLOCK: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.LAZY_CODE_BLOCK)

    /**
     * The provider's names differ from the parser's here: the implicit getter maps to
     * IMPLICIT_GETTER_CLAUSE and the accessor block to MODIFIER_BLOCK, so a search by the parser's
     * name will not find these properties.
     */
    override val IMPLICIT_GETTER: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.IMPLICIT_GETTER_CLAUSE)
    override val ACCESSOR_BLOCK: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.MODIFIER_BLOCK)

    override val EOL_COMMENT: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.EOL_COMMENT)
    override val BLOCK_COMMENT: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.BLOCK_COMMENT)

    override val ATTRIBUTES: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.ATTRIBUTES)

    /**
     * Only the closing conditional-compilation directive, COND_END_IF, is exposed by this object.
     */
    override val END_IF_DIRECTIVE: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.COND_END_IF)


    override val LBRACE: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.L_CURLY)
    override val RBRACE: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.R_CURLY)
    override val SEMICOLON: EmbSyntaxElementType<IElementType> = createAdapter(SwiftParserTypes.SEMICOLON)

    /**
     * Built eagerly from the lexer's token set, one adapter per whitespace type, collected into a
     * set so that membership checks do not depend on order.
     */
    override val WHITESPACES: Set<EmbSyntaxElementType<IElementType>> =
        SwiftTokenTypes.WHITESPACES.types.map { createAdapter(it) }.toSet()
}
