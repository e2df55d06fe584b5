// Stands in for the IDE platform's Go parser: the node and token types callers test for and the syntax
// table of the generic stand-in parser.
package fleet.com.goide

import fleet.com.intellij.lang.ParserDefinition
import fleet.com.intellij.psi.DefaultPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.parsing.builder.COMMON_SYMBOLS
import fleet.com.jetbrains.lang.parsing.builder.Construct
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable
import fleet.com.jetbrains.lang.parsing.builder.typesOf

object GoTypes {
    @JvmField val BLOCK = IElementType("BLOCK")
    @JvmField val CALL_EXPR = IElementType("CALL_EXPR")
    @JvmField val CONST_DEFINITION = IElementType("CONST_DEFINITION")
    @JvmField val FIELD_DEFINITION = IElementType("FIELD_DEFINITION")
    @JvmField val FUNC = IElementType("func")
    @JvmField val FUNCTION_DECLARATION = IElementType("FUNCTION_DECLARATION")
    @JvmField val IDENTIFIER = IElementType("identifier")
    @JvmField val IMPORT_DECLARATION = IElementType("IMPORT_DECLARATION")
    @JvmField val INTERFACE_TYPE = IElementType("INTERFACE_TYPE")
    @JvmField val LBRACE = IElementType("{")
    @JvmField val METHOD_DECLARATION = IElementType("METHOD_DECLARATION")
    @JvmField val METHOD_SPEC = IElementType("METHOD_SPEC")
    @JvmField val PACKAGE_CLAUSE = IElementType("PACKAGE_CLAUSE")
    @JvmField val PARAM_DEFINITION = IElementType("PARAM_DEFINITION")
    @JvmField val RBRACE = IElementType("}")
    @JvmField val REFERENCE_EXPRESSION = IElementType("REFERENCE_EXPRESSION")
    @JvmField val SEMICOLON = IElementType(";")
    @JvmField val SPEC_TYPE = IElementType("SPEC_TYPE")
    @JvmField val STRUCT_TYPE = IElementType("STRUCT_TYPE")
    @JvmField val TYPE_ = IElementType("type")
    @JvmField val TYPE_DECLARATION = IElementType("TYPE_DECLARATION")
    @JvmField val VAR_DEFINITION = IElementType("VAR_DEFINITION")
}

object GoFileElementType : IElementType("GO_FILE")

class GoParserDefinition : ParserDefinition(goTable) {
    object Lazy {
        @JvmField val LINE_COMMENT = IElementType("GO_LINE_COMMENT")
        @JvmField val MULTILINE_COMMENT = IElementType("GO_MULTILINE_COMMENT")
        @JvmField val WS = IElementType("GO_WHITESPACE")
        @JvmField val NLS = IElementType("GO_WS_NEW_LINES")
    }
}

/**
 * The keyword list has no goto or fallthrough, so those words lex as identifiers here, while Go
 * reserves them and the platform's Go lexer gives them keyword types.
 */
private val goTable: SyntaxTable = GoTypes.run {
    SyntaxTable(
        file = GoFileElementType,
        identifier = IDENTIFIER,
        keywords = typesOf(
            "package", "import", "var", "const", "struct", "interface", "map", "chan", "return", "if", "else", "for",
            "range", "switch", "case", "default", "go", "defer", "select", "break", "continue", "nil",
        ) + mapOf("func" to FUNC, "type" to TYPE_),
        symbols = COMMON_SYMBOLS + mapOf("{" to LBRACE, "}" to RBRACE, ";" to SEMICOLON),
        string = IElementType("string"),
        number = IElementType("int"),
        lineComment = GoParserDefinition.Lazy.LINE_COMMENT,
        blockComment = GoParserDefinition.Lazy.MULTILINE_COMMENT,
        whiteSpace = GoParserDefinition.Lazy.WS,
        lineBreak = GoParserDefinition.Lazy.NLS,
        other = IElementType("BAD_CHARACTER"),
        constructs = mapOf(
            "package" to Construct(PACKAGE_CLAUSE),
            "import" to Construct(IMPORT_DECLARATION, named = false, expression = true),
            "func" to Construct(FUNCTION_DECLARATION, BLOCK, IElementType("SIGNATURE"), receiver = METHOD_DECLARATION),
            "type" to Construct(TYPE_DECLARATION, spec = SPEC_TYPE),
            "var" to Construct(IElementType("VAR_DECLARATION"), nameWrapper = VAR_DEFINITION),
            "const" to Construct(IElementType("CONST_DECLARATION"), nameWrapper = CONST_DEFINITION),
        ),
        expressionConstructs = mapOf(
            "struct" to Construct(STRUCT_TYPE, named = false, members = FIELD_DEFINITION),
            "interface" to Construct(INTERFACE_TYPE, named = false, members = METHOD_SPEC),
            "func" to Construct(IElementType("FUNCTION_LIT"), BLOCK, IElementType("SIGNATURE"), named = false),
        ),
        block = BLOCK,
        reference = REFERENCE_EXPRESSION,
        typeReference = IElementType("TYPE_REFERENCE_EXPRESSION"),
        call = CALL_EXPR,
        arguments = IElementType("ARGUMENT_LIST"),
        parameter = PARAM_DEFINITION,
    )
}

class GoPsiParser : DefaultPsiParser(GoParserDefinition())
