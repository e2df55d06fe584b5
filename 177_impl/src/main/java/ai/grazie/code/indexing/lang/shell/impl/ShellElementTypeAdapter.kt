/*
 * Maps the shell parser's element and token types onto the indexing model's EmbSyntaxElementType
 * abstraction, so code written against EmbShellElementTypeProvider can recognise shell constructs
 * without handling IElementType directly. Each property wraps one shell type through createAdapter
 * once, when the object is initialised, and every later read returns that same wrapper.
 * WHITESPACES groups several separator types into a single set, and a few extra public properties
 * expose types that the provider interface does not declare.
 */
package ai.grazie.code.indexing.lang.shell.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbShellElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.sh.ShTypes
import fleet.com.intellij.sh.lexer.ShTokenTypes

/**
 * As a Kotlin object this is a single shared instance, so every caller sees the same wrappers.
 */
object ShellElementTypeAdapter : EmbShellElementTypeProvider<IElementType> {
    override val FUNCTION_DEFINITION: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.FUNCTION_DEFINITION)
    override val COMMANDS_LIST: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.COMMANDS_LIST)
    override val BLOCK: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.BLOCK)
    override val PARENTHESES_BLOCK: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.PARENTHESES_BLOCK)
    override val IF_COMMAND: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.IF_COMMAND)
    override val ELIF_CLAUSE: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.ELIF_CLAUSE)
    override val ELSE_CLAUSE: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.ELSE_CLAUSE)
    override val FOR_COMMAND: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.FOR_COMMAND)
    override val WHILE_COMMAND: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.WHILE_COMMAND)
    override val UNTIL_COMMAND: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.UNTIL_COMMAND)
    override val SELECT_COMMAND: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.SELECT_COMMAND)
    override val CASE_COMMAND: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.CASE_COMMAND)
    override val CASE_CLAUSE: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.CASE_CLAUSE)
    override val SIMPLE_COMMAND: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.SIMPLE_COMMAND)
    override val THEN_CLAUSE: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.THEN_CLAUSE)
    override val DO_BLOCK: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.DO_BLOCK)
    override val COMPOUND_LIST: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.COMPOUND_LIST)
    /**
     * COMMENT is taken from the lexer's ShTokenTypes rather than ShTypes, unlike the structural
     * types above it.
     */
    override val COMMENT: EmbSyntaxElementType<IElementType> = createAdapter(ShTokenTypes.COMMENT)
    override val REDIRECTION: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.REDIRECTION)
    override val SHEBANG: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.SHEBANG)

    /**
     * Punctuation tokens use names that differ from their ShTypes sources, e.g. SEMICOLON wraps
     * SEMI and AMPERSAND wraps AMP, so changes must keep these pairings aligned.
     */
    override val SEMICOLON: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.SEMI)
    override val LBRACE: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.LEFT_CURLY)
    override val RBRACE: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.RIGHT_CURLY)
    override val RPAREN: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.RIGHT_PAREN)
    override val AMPERSAND: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.AMP)

    /**
     * Keywords and the case terminator that close if, loop and case constructs, wrapped so callers
     * can find where a block ends.
     */
    override val FI_KEYWORD: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.FI)
    override val DONE_KEYWORD: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.DONE)
    override val ESAC_KEYWORD: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.ESAC)
    override val CASE_END: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.CASE_END)

    /**
     * Any of these four types counts as whitespace: lexer spaces, line continuations, parser
     * linefeeds and the platform's generic white space token.
     */
    override val WHITESPACES: Set<EmbSyntaxElementType<IElementType>> = setOf(
        createAdapter(ShTokenTypes.WHITESPACE),
        createAdapter(ShTokenTypes.LINE_CONTINUATION),
        createAdapter(ShTypes.LINEFEED),
        createAdapter(TokenType.WHITE_SPACE)
    )

    /**
     * These are not overrides, so they can be reached only through ShellElementTypeAdapter itself,
     * not through the provider interface; the fully qualified names point at the same ShTypes
     * class as the import.
     */
    val WORD: EmbSyntaxElementType<IElementType> = createAdapter(fleet.com.intellij.sh.ShTypes.WORD)
    val LITERAL: EmbSyntaxElementType<IElementType> = createAdapter(fleet.com.intellij.sh.ShTypes.LITERAL)
    val ASSIGNMENT_COMMAND: EmbSyntaxElementType<IElementType> = createAdapter(fleet.com.intellij.sh.ShTypes.ASSIGNMENT_COMMAND)
    val ARRAY_EXPRESSION: EmbSyntaxElementType<IElementType> = createAdapter(fleet.com.intellij.sh.ShTypes.ARRAY_EXPRESSION)

    /**
     * Also not part of the provider interface; they wrap the parts and directive inside a simple
     * command.
     */
    val SIMPLE_COMMAND_ELEMENT: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.SIMPLE_COMMAND_ELEMENT)
    val GENERIC_COMMAND_DIRECTIVE: EmbSyntaxElementType<IElementType> = createAdapter(ShTypes.GENERIC_COMMAND_DIRECTIVE)

    /**
     * The only place wrapping happens, so every property shares the same adapter type.
     */
    private fun createAdapter(type: IElementType): EmbSyntaxElementType<IElementType> = EmbSyntaxElementTypeAdapter(type)
}
