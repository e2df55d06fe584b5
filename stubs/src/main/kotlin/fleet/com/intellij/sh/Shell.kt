// Stands in for the IDE platform's shell-script parser: the node and token types callers test for, the
// syntax table of the generic stand-in parser and the parser.
package fleet.com.intellij.sh

import fleet.com.intellij.lang.ParserDefinition
import fleet.com.intellij.psi.DefaultPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.sh.lexer.ShTokenTypes
import fleet.com.jetbrains.lang.parsing.builder.COMMON_SYMBOLS
import fleet.com.jetbrains.lang.parsing.builder.Construct
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable
import fleet.com.jetbrains.lang.parsing.builder.typesOf

object ShTypes {
    @JvmField val AMP = IElementType("&")
    @JvmField val ARRAY_EXPRESSION = IElementType("ARRAY_EXPRESSION")
    @JvmField val ASSIGNMENT_COMMAND = IElementType("ASSIGNMENT_COMMAND")
    @JvmField val BLOCK = IElementType("BLOCK")
    @JvmField val CASE_CLAUSE = IElementType("CASE_CLAUSE")
    @JvmField val CASE_COMMAND = IElementType("CASE_COMMAND")
    @JvmField val CASE_END = IElementType(";;")
    @JvmField val COMMANDS_LIST = IElementType("COMMANDS_LIST")
    @JvmField val COMPOUND_LIST = IElementType("COMPOUND_LIST")
    @JvmField val DONE = IElementType("done")
    @JvmField val DO_BLOCK = IElementType("DO_BLOCK")
    @JvmField val ELIF_CLAUSE = IElementType("ELIF_CLAUSE")
    @JvmField val ELSE_CLAUSE = IElementType("ELSE_CLAUSE")
    @JvmField val ESAC = IElementType("esac")
    @JvmField val FI = IElementType("fi")
    @JvmField val FOR_COMMAND = IElementType("FOR_COMMAND")
    @JvmField val FUNCTION_DEFINITION = IElementType("FUNCTION_DEFINITION")
    @JvmField val GENERIC_COMMAND_DIRECTIVE = IElementType("GENERIC_COMMAND_DIRECTIVE")
    @JvmField val IF_COMMAND = IElementType("IF_COMMAND")
    @JvmField val LEFT_CURLY = IElementType("{")
    @JvmField val LINEFEED = IElementType("\\n")
    @JvmField val LITERAL = IElementType("LITERAL")
    @JvmField val PARENTHESES_BLOCK = IElementType("PARENTHESES_BLOCK")
    @JvmField val REDIRECTION = IElementType("REDIRECTION")
    @JvmField val RIGHT_CURLY = IElementType("}")
    @JvmField val RIGHT_PAREN = IElementType(")")
    @JvmField val SELECT_COMMAND = IElementType("SELECT_COMMAND")
    @JvmField val SEMI = IElementType(";")
    @JvmField val SHEBANG = IElementType("shebang")
    @JvmField val SIMPLE_COMMAND = IElementType("SIMPLE_COMMAND")
    @JvmField val SIMPLE_COMMAND_ELEMENT = IElementType("SIMPLE_COMMAND_ELEMENT")
    @JvmField val THEN_CLAUSE = IElementType("THEN_CLAUSE")
    @JvmField val UNTIL_COMMAND = IElementType("UNTIL_COMMAND")
    @JvmField val WHILE_COMMAND = IElementType("WHILE_COMMAND")
    @JvmField val WORD = IElementType("word")
}

/**
 * This table builds IF_COMMAND, CASE_COMMAND and DO_BLOCK as one node running from the opening
 * keyword to fi, esac or done. It never builds the clause, list, redirection, assignment or
 * literal types declared above. The platform's shell parser splits these commands into parts such
 * as THEN_CLAUSE, ELSE_CLAUSE and CASE_CLAUSE.
 */
private val shellTable: SyntaxTable = ShTypes.run {
    SyntaxTable(
        file = IElementType("sh.FILE"),
        identifier = WORD,
        keywords = typesOf("if", "then", "elif", "else", "for", "while", "until", "select", "do", "case", "in", "function")
            + mapOf("fi" to FI, "done" to DONE, "esac" to ESAC),
        symbols = COMMON_SYMBOLS + mapOf(
            "&" to AMP, ";;" to CASE_END, "{" to LEFT_CURLY, "}" to RIGHT_CURLY, ")" to RIGHT_PAREN, ";" to SEMI,
        ),
        string = IElementType("STRING"),
        number = IElementType("int"),
        lineComment = ShTokenTypes.COMMENT,
        lineCommentStart = "#",
        whiteSpace = ShTokenTypes.WHITESPACE,
        lineBreak = LINEFEED,
        other = WORD,
        shebang = SHEBANG,
        constructs = mapOf(
            "function" to Construct(FUNCTION_DEFINITION, BLOCK),
            "for" to Construct(FOR_COMMAND, named = false),
            "while" to Construct(WHILE_COMMAND, named = false),
            "until" to Construct(UNTIL_COMMAND, named = false),
            "select" to Construct(SELECT_COMMAND, named = false),
        ),
        keywordBlocks = mapOf("if" to ("fi" to IF_COMMAND), "case" to ("esac" to CASE_COMMAND), "do" to ("done" to DO_BLOCK)),
        function = Construct(FUNCTION_DEFINITION, BLOCK),
        block = BLOCK,
        statement = SIMPLE_COMMAND,
    )
}

class ShPsiParser : DefaultPsiParser(ParserDefinition(shellTable))
