// Stands in for the IDE platform's Python parser: the node and token types callers test for and the
// syntax table of the generic stand-in parser.
package fleet.com.jetbrains.python

import fleet.com.intellij.lang.ParserDefinition
import fleet.com.intellij.psi.DefaultPsiParser
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.parsing.builder.COMMON_SYMBOLS
import fleet.com.jetbrains.lang.parsing.builder.Construct
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable
import fleet.com.jetbrains.lang.parsing.builder.typesOf
import fleet.com.jetbrains.python.psi.PyElementType
import fleet.com.jetbrains.python.psi.PyFileElementType

object PyElementTypes {
    @JvmField val ANNOTATION = PyElementType("ANNOTATION")
    @JvmField val ARGUMENT_LIST = PyElementType("ARGUMENT_LIST")
    @JvmField val ASSIGNMENT_EXPRESSION = PyElementType("ASSIGNMENT_EXPRESSION")
    @JvmField val ASSIGNMENT_STATEMENT = PyElementType("ASSIGNMENT_STATEMENT")
    @JvmField val BINARY_EXPRESSION = PyElementType("BINARY_EXPRESSION")
    @JvmField val CALL_EXPRESSION = PyElementType("CALL_EXPRESSION")
    @JvmField val CLASS_DECLARATION = PyElementType("CLASS_DECLARATION")
    @JvmField val DECORATOR_LIST = PyElementType("DECORATOR_LIST")
    @JvmField val EXPRESSION_STATEMENT = PyElementType("EXPRESSION_STATEMENT")
    @JvmField val FOR_STATEMENT = PyElementType("FOR_STATEMENT")
    @JvmField val FROM_IMPORT_STATEMENT = PyElementType("FROM_IMPORT_STATEMENT")
    @JvmField val FUNCTION_DECLARATION = PyElementType("FUNCTION_DECLARATION")
    @JvmField val IMPORT_ELEMENT = PyElementType("IMPORT_ELEMENT")
    @JvmField val IMPORT_STATEMENT = PyElementType("IMPORT_STATEMENT")
    @JvmField val KEYWORD_ARGUMENT_EXPRESSION = PyElementType("KEYWORD_ARGUMENT_EXPRESSION")
    @JvmField val LAMBDA_EXPRESSION = PyElementType("LAMBDA_EXPRESSION")
    @JvmField val NAMED_PARAMETER = PyElementType("NAMED_PARAMETER")
    @JvmField val PARAMETER_LIST = PyElementType("PARAMETER_LIST")
    @JvmField val REFERENCE_EXPRESSION = PyElementType("REFERENCE_EXPRESSION")
    @JvmField val SINGLE_STAR_PARAMETER = PyElementType("SINGLE_STAR_PARAMETER")
    @JvmField val STAR_IMPORT_ELEMENT = PyElementType("STAR_IMPORT_ELEMENT")
    @JvmField val STATEMENT_LIST = PyElementType("STATEMENT_LIST")
    @JvmField val STRING_LITERAL_EXPRESSION = PyElementType("STRING_LITERAL_EXPRESSION")
    @JvmField val SUBSCRIPTION_EXPRESSION = PyElementType("SUBSCRIPTION_EXPRESSION")
    @JvmField val TARGET_EXPRESSION = PyElementType("TARGET_EXPRESSION")
    @JvmField val STATEMENT_LISTS = TokenSet.create(STATEMENT_LIST)
}

object PyTokenTypes {
    @JvmField val ASYNC_KEYWORD = PyElementType("ASYNC_KEYWORD")
    @JvmField val AS_KEYWORD = PyElementType("AS_KEYWORD")
    @JvmField val CLASS_KEYWORD = PyElementType("CLASS_KEYWORD")
    @JvmField val COLON = PyElementType("COLON")
    @JvmField val COMMA = PyElementType("COMMA")
    @JvmField val DEF_KEYWORD = PyElementType("DEF_KEYWORD")
    @JvmField val DOCSTRING = PyElementType("DOCSTRING")
    @JvmField val DOT = PyElementType("DOT")
    @JvmField val END_OF_LINE_COMMENT = PyElementType("END_OF_LINE_COMMENT")
    @JvmField val EQ = PyElementType("EQ")
    @JvmField val EXP = PyElementType("EXP")
    @JvmField val IDENTIFIER = PyElementType("IDENTIFIER")
    @JvmField val LINE_BREAK = PyElementType("LINE_BREAK")
    @JvmField val LPAR = PyElementType("LPAR")
    @JvmField val MULT = PyElementType("MULT")
    @JvmField val RPAR = PyElementType("RPAR")
    @JvmField val SPACE = PyElementType("SPACE")
    @JvmField val STATEMENT_BREAK = PyElementType("STATEMENT_BREAK")
    @JvmField val TAB = PyElementType("TAB")
    /**
     * The real PyTokenTypes.WHITESPACE also holds FORMFEED, which this stub does not define.
     */
    @JvmField val WHITESPACE = TokenSet.create(SPACE, TAB)
}

/**
 * Only class, def, import, from and for start constructs here. So if, while, try and with become
 * generic compound statements, and return, pass or raise are wrapped as expression statements. The
 * real Python parser gives each kind of statement its own element type.
 */
internal val pythonTable: SyntaxTable = PyElementTypes.run {
    // Every brace pair inside an expression becomes a DICT_LITERAL_EXPRESSION node here, while the
    // real Python parser also builds set literals and comprehensions from braces.
    SyntaxTable(
        file = PyFileElementType.INSTANCE,
        identifier = PyTokenTypes.IDENTIFIER,
        keywords = typesOf(
            "import", "from", "lambda", "if", "elif", "else", "for", "while", "try", "except", "finally", "with",
            "return", "yield", "raise", "pass", "break", "continue", "global", "nonlocal", "del", "assert", "await",
            "in", "is", "not", "and", "or", "None", "True", "False",
        ) + mapOf(
            "def" to PyTokenTypes.DEF_KEYWORD, "class" to PyTokenTypes.CLASS_KEYWORD,
            "async" to PyTokenTypes.ASYNC_KEYWORD, "as" to PyTokenTypes.AS_KEYWORD,
        ),
        symbols = COMMON_SYMBOLS + mapOf(
            ":" to PyTokenTypes.COLON, "," to PyTokenTypes.COMMA, "." to PyTokenTypes.DOT, "=" to PyTokenTypes.EQ,
            "**" to PyTokenTypes.EXP, "*" to PyTokenTypes.MULT, "(" to PyTokenTypes.LPAR, ")" to PyTokenTypes.RPAR,
        ),
        string = PyElementType("SINGLE_QUOTED_STRING"),
        number = PyElementType("INTEGER_LITERAL"),
        lineComment = PyTokenTypes.END_OF_LINE_COMMENT,
        lineCommentStart = "#",
        whiteSpace = PyTokenTypes.SPACE,
        lineBreak = PyTokenTypes.LINE_BREAK,
        other = PyElementType("BAD_CHARACTER"),
        constructs = mapOf(
            "class" to Construct(CLASS_DECLARATION, STATEMENT_LIST, ARGUMENT_LIST),
            "def" to Construct(FUNCTION_DECLARATION, STATEMENT_LIST, PARAMETER_LIST),
            "import" to Construct(IMPORT_STATEMENT, named = false, expression = true),
            "from" to Construct(FROM_IMPORT_STATEMENT, named = false, expression = true),
            "for" to Construct(FOR_STATEMENT, STATEMENT_LIST, named = false),
        ),
        expressionConstructs = mapOf("lambda" to Construct(LAMBDA_EXPRESSION, named = false, expression = true)),
        modifierList = DECORATOR_LIST,
        block = STATEMENT_LIST,
        statement = EXPRESSION_STATEMENT,
        reference = REFERENCE_EXPRESSION,
        call = CALL_EXPRESSION,
        arguments = ARGUMENT_LIST,
        parameter = NAMED_PARAMETER,
        literal = STRING_LITERAL_EXPRESSION,
        docString = PyTokenTypes.DOCSTRING,
        lambda = PyElementType("DICT_LITERAL_EXPRESSION"),
        assignmentStatement = ASSIGNMENT_STATEMENT,
        assignmentTarget = TARGET_EXPRESSION,
        indentBlocks = true,
    )
}

class PythonPsiParser : DefaultPsiParser(ParserDefinition(pythonTable))
