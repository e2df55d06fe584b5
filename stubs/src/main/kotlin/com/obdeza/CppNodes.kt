// Stands in for the IDE platform's C/C++ parser: the node types callers test for, the syntax tables of
// the generic stand-in parser and the default parser.
package com.obdeza

import com.obdeza.lexer.CppElementType
import com.obdeza.lexer.CppTokenTypes
import fleet.com.intellij.lang.ParserDefinition
import fleet.com.intellij.psi.DefaultPsiParser
import fleet.com.jetbrains.lang.parsing.builder.COMMON_SYMBOLS
import fleet.com.jetbrains.lang.parsing.builder.Construct
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable
import fleet.com.jetbrains.lang.parsing.builder.typesOf

/** A statement node. */
class CppStatementNode(debugName: String) : CppElementType(debugName)

object CppNodes {
    @JvmField val ACCESS_SPECIFIER = CppElementType("ACCESS_SPECIFIER")
    @JvmField val BLOCK_LIST = CppElementType("BLOCK_LIST")
    @JvmField val CLASS_DECLARATION = CppElementType("CLASS_DECLARATION")
    @JvmField val CONSTRUCTOR_DECLARATION = CppElementType("CONSTRUCTOR_DECLARATION")
    @JvmField val DESTRUCTOR_DECLARATION = CppElementType("DESTRUCTOR_DECLARATION")
    @JvmField val ENUM_DECLARATION = CppElementType("ENUM_DECLARATION")
    @JvmField val FUNCTION_DECLARATION = CppElementType("FUNCTION_DECLARATION")
    @JvmField val IDENTIFIER = CppElementType("IDENTIFIER")
    @JvmField val KOPS_LIKE_STATEMENT = CppStatementNode("KOPS_LIKE_STATEMENT")
    @JvmField val LAMBDA_EXPRESSION = CppElementType("LAMBDA_EXPRESSION")
    @JvmField val LINE_STATEMENT = CppStatementNode("LINE_STATEMENT")
    @JvmField val METHOD_DECLARATION = CppElementType("METHOD_DECLARATION")
    @JvmField val NAMESPACE_DECLARATION = CppElementType("NAMESPACE_DECLARATION")
    @JvmField val OPERATOR_DECLARATION = CppElementType("OPERATOR_DECLARATION")
    @JvmField val PP_DIRECTIVE = CppElementType("PP_DIRECTIVE")
    @JvmField val PP_INCLUDES_LIST = CppElementType("PP_INCLUDES_LIST")
    @JvmField val QUALIFIED_ID = CppElementType("QUALIFIED_ID")
    @JvmField val STRUCT_DECLARATION = CppElementType("STRUCT_DECLARATION")
    @JvmField val TEMPLATE_DECLARATION = CppElementType("TEMPLATE_DECLARATION")
    @JvmField val TYPEDEF_DECLARATION = CppElementType("TYPEDEF_DECLARATION")
    @JvmField val UNION_DECLARATION = CppElementType("UNION_DECLARATION")
    @JvmField val VARIABLE_DECLARATION_ELEMENT = CppElementType("VARIABLE_DECLARATION_ELEMENT")
}

object CppTokenTypesExt {
    @JvmField val TYPEDEF_KEYWORD = CppElementType("TYPEDEF_KEYWORD")
    @JvmField val UNION_KEYWORD = CppElementType("UNION_KEYWORD")
}

/** Gives the C/C++ lexer its token types. */
object CppAdaptedTokenTypeProvider

private fun cFamilyTable(cpp: Boolean): SyntaxTable = CppNodes.run {
    val type = { t: CppElementType -> Construct(t, BLOCK_LIST, classLike = true) }
    val function = { t: CppElementType -> Construct(t, BLOCK_LIST, CppElementType("PARAMETER_LIST"), nameWrapper = QUALIFIED_ID) }
    val statement = Construct(KOPS_LIKE_STATEMENT, BLOCK_LIST, named = false)
    val c = mapOf(
        "struct" to CppTokenTypes.STRUCT_KEYWORD, "enum" to CppTokenTypes.ENUM_KEYWORD,
        "typedef" to CppTokenTypesExt.TYPEDEF_KEYWORD, "union" to CppTokenTypesExt.UNION_KEYWORD,
    ) + typesOf(
        "static", "extern", "const", "inline", "void", "int", "char", "long", "short", "unsigned", "signed", "float",
        "double", "return", "if", "else", "for", "while", "do", "switch", "case", "default", "break", "continue", "goto",
        "sizeof",
    )
    val cppOnly = mapOf("class" to CppTokenTypes.CLASS_KEYWORD, "namespace" to CppTokenTypes.NAMESPACE_CPP_KEYWORD) + typesOf(
        "template", "typename", "public", "private", "protected", "virtual", "override", "new", "delete", "this",
        "using", "operator", "constexpr", "explicit", "friend", "try", "catch", "throw", "auto", "bool", "true", "false",
    )
    SyntaxTable(
        file = CppElementType("CPP_FILE"),
        identifier = IDENTIFIER,
        keywords = if (cpp) c + cppOnly else c,
        symbols = COMMON_SYMBOLS + mapOf(
            "=" to CppTokenTypes.EQ, ">" to CppTokenTypes.GT, ">=" to CppTokenTypes.GTEQ, ">>" to CppTokenTypes.GTGT,
            ">>=" to CppTokenTypes.GTGTEQ, "{" to CppTokenTypes.LBRACE, "}" to CppTokenTypes.RBRACE,
            ";" to CppTokenTypes.SEMICOLON,
        ),
        string = CppElementType("STRING_LITERAL"),
        number = CppElementType("NUMERIC_LITERAL"),
        lineComment = CppTokenTypes.EOL_COMMENT,
        blockComment = CppTokenTypes.BLOCK_COMMENT,
        other = CppElementType("BAD_CHARACTER"),
        charLiterals = true,
        preprocessor = PP_DIRECTIVE,
        constructs = mapOf(
            "class" to type(CLASS_DECLARATION),
            "struct" to type(STRUCT_DECLARATION),
            "union" to type(UNION_DECLARATION),
            "enum" to type(ENUM_DECLARATION),
            "namespace" to Construct(NAMESPACE_DECLARATION, BLOCK_LIST),
            "typedef" to Construct(TYPEDEF_DECLARATION, named = false),
            "public" to Construct(ACCESS_SPECIFIER, named = false),
            "private" to Construct(ACCESS_SPECIFIER, named = false),
            "protected" to Construct(ACCESS_SPECIFIER, named = false),
            "if" to statement, "for" to statement, "while" to statement, "do" to statement, "switch" to statement,
        ),
        function = function(FUNCTION_DECLARATION),
        method = function(METHOD_DECLARATION),
        constructor = function(CONSTRUCTOR_DECLARATION),
        destructor = function(DESTRUCTOR_DECLARATION),
        field = Construct(CppElementType("DECLARATION"), spec = VARIABLE_DECLARATION_ELEMENT, nameWrapper = QUALIFIED_ID),
        typeBeforeName = true,
        block = BLOCK_LIST,
        statement = LINE_STATEMENT,
        lambda = LAMBDA_EXPRESSION,
        importTypes = setOf(PP_DIRECTIVE),
        importList = PP_INCLUDES_LIST,
    )
}

internal val cTable = cFamilyTable(cpp = false)
internal val cppTable = cFamilyTable(cpp = true)

class CppFleetDefaultParser : DefaultPsiParser(ParserDefinition(cppTable))
