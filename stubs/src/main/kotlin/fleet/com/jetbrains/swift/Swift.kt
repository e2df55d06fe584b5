// Stands in for the IDE platform's Swift parser: the node and token types callers test for and the
// syntax table of the generic stand-in parser.
package fleet.com.jetbrains.swift

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.parsing.builder.COMMON_SYMBOLS
import fleet.com.jetbrains.lang.parsing.builder.Construct
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable
import fleet.com.jetbrains.lang.parsing.builder.typesOf
import fleet.com.jetbrains.swift.lexer.SwiftTokenTypes

object SwiftParserTypes {
    @JvmField val ACTOR_DECLARATION = IElementType("ACTOR_DECLARATION")
    @JvmField val ATTRIBUTES = IElementType("ATTRIBUTES")
    @JvmField val BLOCK_COMMENT = IElementType("BLOCK_COMMENT")
    @JvmField val CLASS_DECLARATION = IElementType("CLASS_DECLARATION")
    @JvmField val CODE_BLOCK = IElementType("CODE_BLOCK")
    @JvmField val COND_END_IF = IElementType("COND_END_IF")
    @JvmField val DEINITIALIZER_DECLARATION = IElementType("DEINITIALIZER_DECLARATION")
    @JvmField val ENUM_DECLARATION = IElementType("ENUM_DECLARATION")
    @JvmField val EOL_COMMENT = IElementType("EOL_COMMENT")
    @JvmField val EXTENSION_DECLARATION = IElementType("EXTENSION_DECLARATION")
    @JvmField val FUNCTION_DECLARATION = IElementType("FUNCTION_DECLARATION")
    @JvmField val IDENTIFIER = IElementType("IDENTIFIER")
    @JvmField val IMPLICIT_GETTER_CLAUSE = IElementType("IMPLICIT_GETTER_CLAUSE")
    @JvmField val INITIALIZER_DECLARATION = IElementType("INITIALIZER_DECLARATION")
    @JvmField val LAZY_CODE_BLOCK = IElementType("LAZY_CODE_BLOCK")
    @JvmField val L_CURLY = IElementType("{")
    @JvmField val MODIFIER_BLOCK = IElementType("MODIFIER_BLOCK")
    @JvmField val PROTOCOL_DECLARATION = IElementType("PROTOCOL_DECLARATION")
    @JvmField val R_CURLY = IElementType("}")
    @JvmField val SEMICOLON = IElementType(";")
    @JvmField val STRUCT_DECLARATION = IElementType("STRUCT_DECLARATION")
    @JvmField val SUBSCRIPT_DECLARATION = IElementType("SUBSCRIPT_DECLARATION")
    @JvmField val TYPE_ALIAS_DECLARATION = IElementType("TYPE_ALIAS_DECLARATION")
    @JvmField val VARIABLE_DECLARATION = IElementType("VARIABLE_DECLARATION")
}

internal val swiftTable: SyntaxTable = SwiftParserTypes.run {
    val members = IElementType("TYPE_BODY")
    val parameters = IElementType("PARAMETER_CLAUSE")
    val type = { t: IElementType -> Construct(t, members, classLike = true) }
    val function = { t: IElementType, named: Boolean -> Construct(t, CODE_BLOCK, parameters, named = named) }
    // Swift keywords left out of this list, such as do, try, catch, throw, defer, repeat, break
    // and continue, lex as identifiers in this stub, unlike the real Swift lexer, which gives each
    // of them a keyword token.
    SyntaxTable(
        file = IElementType("swift.FILE"),
        identifier = IDENTIFIER,
        keywords = typesOf(
            "import", "class", "struct", "enum", "protocol", "extension", "actor", "func", "init", "deinit",
            "subscript", "var", "let", "typealias", "return", "if", "else", "guard", "for", "in", "while", "switch",
            "case", "public", "private", "internal", "fileprivate", "open", "static", "final", "override", "self",
            "nil", "true", "false",
        ),
        symbols = COMMON_SYMBOLS + mapOf("{" to L_CURLY, "}" to R_CURLY, ";" to SEMICOLON),
        string = IElementType("STRING_LITERAL"),
        number = IElementType("INTEGER_LITERAL"),
        lineComment = EOL_COMMENT,
        blockComment = BLOCK_COMMENT,
        whiteSpace = SwiftTokenTypes.WHITE_SPACE,
        other = IElementType("BAD_CHARACTER"),
        constructs = mapOf(
            "import" to Construct(IElementType("IMPORT_DECLARATION"), named = false, expression = true),
            "class" to type(CLASS_DECLARATION),
            "struct" to type(STRUCT_DECLARATION),
            "enum" to type(ENUM_DECLARATION),
            "protocol" to type(PROTOCOL_DECLARATION),
            "extension" to type(EXTENSION_DECLARATION),
            "actor" to type(ACTOR_DECLARATION),
            "func" to function(FUNCTION_DECLARATION, true),
            "init" to function(INITIALIZER_DECLARATION, false),
            "deinit" to function(DEINITIALIZER_DECLARATION, false),
            "subscript" to function(SUBSCRIPT_DECLARATION, false),
            "var" to Construct(VARIABLE_DECLARATION, MODIFIER_BLOCK),
            "let" to Construct(VARIABLE_DECLARATION, MODIFIER_BLOCK),
            "typealias" to Construct(TYPE_ALIAS_DECLARATION),
        ),
        modifierList = ATTRIBUTES,
        block = CODE_BLOCK,
        reference = IElementType("REFERENCE_EXPRESSION"),
        typeReference = IElementType("TYPE_REFERENCE"),
        call = IElementType("CALL_EXPRESSION"),
        arguments = IElementType("ARGUMENT_LIST"),
        parameter = IElementType("PARAMETER"),
        lambda = IElementType("CLOSURE_EXPRESSION"),
    )
}
