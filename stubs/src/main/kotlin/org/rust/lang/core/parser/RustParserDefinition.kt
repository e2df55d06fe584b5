// Stands in for the IDE platform's Rust parser: the Rust parser definition and the syntax table of the
// generic stand-in parser.
package org.rust.lang.core.parser

import fleet.com.intellij.lang.ParserDefinition
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.parsing.builder.COMMON_SYMBOLS
import fleet.com.jetbrains.lang.parsing.builder.Construct
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable
import fleet.com.jetbrains.lang.parsing.builder.typesOf
import org.rust.lang.core.psi.RsElementTypes

/**
 * Builds a syntax table for the generic parser from the RsElementTypes node types, covering Rust
 * keywords, braces and semicolons, four comment kinds held in the companion, attributes and item
 * constructs such as fn, struct, impl and let. It then hands that table to ParserDefinition.
 */
class RustParserDefinition : ParserDefinition(rustTable) {
    companion object {
        @JvmField val BLOCK_COMMENT = IElementType("<BLOCK_COMMENT>")
        @JvmField val EOL_COMMENT = IElementType("<EOL_COMMENT>")
        @JvmField val OUTER_BLOCK_DOC_COMMENT = IElementType("<OUTER_BLOCK_DOC_COMMENT>")
        @JvmField val OUTER_EOL_DOC_COMMENT = IElementType("<OUTER_EOL_DOC_COMMENT>")
    }
}

private val rustTable: SyntaxTable = RsElementTypes.run {
    val parameters = IElementType("VALUE_PARAMETER_LIST")
    SyntaxTable(
        file = IElementType("RUST_FILE"),
        identifier = IDENTIFIER,
        keywords = typesOf(
            "pub", "use", "mod", "crate", "extern", "const", "static", "let", "mut", "unsafe", "async", "return", "if",
            "else", "match", "for", "while", "loop", "in", "where", "self", "Self", "super", "as", "dyn", "move", "ref",
        ) + mapOf("fn" to FN, "struct" to STRUCT, "enum" to ENUM, "trait" to TRAIT, "impl" to IMPL, "type" to TYPE_KW),
        symbols = COMMON_SYMBOLS + mapOf("{" to LBRACE, "}" to RBRACE, ";" to SEMICOLON),
        string = IElementType("STRING_LITERAL"),
        number = IElementType("INTEGER_LITERAL"),
        lineComment = RustParserDefinition.EOL_COMMENT,
        lineDocComment = RustParserDefinition.OUTER_EOL_DOC_COMMENT,
        blockComment = RustParserDefinition.BLOCK_COMMENT,
        docComment = RustParserDefinition.OUTER_BLOCK_DOC_COMMENT,
        other = IElementType("BAD_CHARACTER"),
        charLiterals = true,
        constructs = mapOf(
            "fn" to Construct(FUNCTION, BLOCK, parameters),
            "struct" to Construct(STRUCT_ITEM, BLOCK_FIELDS, members = NAMED_FIELD_DECL, memberSeparator = ","),
            "enum" to Construct(ENUM_ITEM, IElementType("ENUM_BODY")),
            "trait" to Construct(TRAIT_ITEM, MEMBERS, classLike = true),
            "impl" to Construct(IMPL_ITEM, MEMBERS, named = false, classLike = true),
            "mod" to Construct(MOD_DECL_ITEM, IElementType("MOD_ITEM_BODY")),
            "use" to Construct(USE_ITEM, named = false, expression = true),
            "extern" to Construct(EXTERN_CRATE_ITEM),
            "const" to Construct(CONSTANT),
            "static" to Construct(CONSTANT),
            "type" to Construct(TYPE_ALIAS),
            "let" to Construct(IElementType("LET_DECL"), nameWrapper = PAT_BINDING),
            "macro_rules" to Construct(MACRO, IElementType("MACRO_BODY")),
        ),
        annotation = OUTER_ATTR,
        annotationStart = "#",
        innerAnnotation = INNER_ATTR,
        block = BLOCK,
        reference = IElementType("PATH_EXPR"),
        typeReference = IElementType("PATH_TYPE"),
        call = CALL_EXPR,
        arguments = IElementType("VALUE_ARGUMENT_LIST"),
        parameter = IElementType("VALUE_PARAMETER"),
        parameterName = PAT_BINDING,
    )
}
