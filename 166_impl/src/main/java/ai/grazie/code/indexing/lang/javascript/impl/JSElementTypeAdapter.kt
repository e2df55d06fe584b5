/*
 * Maps the Fleet JavaScript and TypeScript parser's element and token types onto the
 * language-neutral EmbSyntaxElementType model that the indexing code matches syntax nodes against.
 * Each property wraps one IElementType in an EmbSyntaxElementTypeAdapter through the private
 * createAdapter extension, or wraps each member of a parser token set. Consumers of
 * EmbJSXElementTypeProvider can therefore recognise classes, functions, variables, braces and
 * comments without touching Fleet types. All values are computed once, when the object is first
 * initialized, in declaration order.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbJSXElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter

import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.lang.typescript.TypeScriptElementTypes
import fleet.com.intellij.psi.tree.IElementType

object JSElementTypeAdapter : EmbJSXElementTypeProvider<IElementType> {
    /**
     * Token-set members are read through the set's types array and wrapped one by one, then
     * collected into a Set; FUNCTION_PROPERTIES, BLOCK_STATEMENTS and COMMENTS are built the same
     * way.
     */
    override val FUNCTION_EXPRESSIONS: Set<EmbSyntaxElementType<IElementType>> =
        JSElementTypes.FUNCTION_EXPRESSIONS.types.map { it.createAdapter() }.toSet()

    override val FUNCTION_PROPERTIES: Set<EmbSyntaxElementType<IElementType>> =
        JSElementTypes.FUNCTION_PROPERTIES.types.map { it.createAdapter() }.toSet()
    override val VARIABLE_STATEMENT: EmbSyntaxElementType<IElementType> =
        JSElementTypes.VAR_STATEMENT.createAdapter()
    override val FIELD_STATEMENT: EmbSyntaxElementType<IElementType> =
        JSElementTypes.FIELD_STATEMENT.createAdapter()
    override val VARIABLE: EmbSyntaxElementType<IElementType> = JSElementTypes.VARIABLE.createAdapter()

    /**
     * Reuses the VARIABLE property, so VARIABLE must stay declared above this one: object
     * properties initialize top to bottom, and moving it below would put null into this set. The
     * other three entries add the TypeScript variable and the plain and TypeScript field types.
     */
    override val VARIABLE_TYPES: Set<EmbSyntaxElementType<IElementType>> = setOf(
        VARIABLE,
        TypeScriptElementTypes.TYPESCRIPT_VARIABLE.createAdapter(),
        JSElementTypes.FIELD.createAdapter(),
        TypeScriptElementTypes.TYPESCRIPT_FIELD.createAdapter(),
    )
    override val JS_CLASS: EmbSyntaxElementType<IElementType> = JSElementTypes.CLASS.createAdapter()
    override val JS_FUNCTION: EmbSyntaxElementType<IElementType> =
        JSElementTypes.FUNCTION_DECLARATION.createAdapter()
    override val TS_FUNCTION: EmbSyntaxElementType<IElementType> =
        JSElementTypes.TYPESCRIPT_FUNCTION.createAdapter()
    override val TS_CLASS: EmbSyntaxElementType<IElementType> =
        JSElementTypes.TYPESCRIPT_CLASS.createAdapter()
    override val TS_INTERFACE: EmbSyntaxElementType<IElementType> =
        JSElementTypes.TYPESCRIPT_INTERFACE.createAdapter()
    override val TS_TYPE_ALIAS: EmbSyntaxElementType<IElementType> =
        JSElementTypes.TYPESCRIPT_TYPE_ALIAS.createAdapter()

    /**
     * Exactly three keyword tokens, for class, function and interface, kept apart from the
     * declaration node types above.
     */
    override val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<IElementType>> = setOf(
        JSTokenTypes.CLASS_KEYWORD.createAdapter(),
        JSTokenTypes.FUNCTION_KEYWORD.createAdapter(),
        JSTokenTypes.INTERFACE_KEYWORD.createAdapter(),
    )
    override val BLOCK_STATEMENTS: Set<EmbSyntaxElementType<IElementType>> =
        JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.types.map { it.createAdapter() }.toSet()
    override val ARGUMENT_LIST: EmbSyntaxElementType<IElementType> =
        JSElementTypes.ARGUMENT_LIST.createAdapter()
    override val PAR_EXPRESSION: EmbSyntaxElementType<IElementType> =
        JSElementTypes.PARENTHESIZED_EXPRESSION.createAdapter()
    override val ATTR_LIST: EmbSyntaxElementType<IElementType> =
        JSElementTypes.ATTRIBUTE_LIST.createAdapter()
    override val LPAR: EmbSyntaxElementType<IElementType> = JSTokenTypes.LPAR.createAdapter()
    override val RPAR: EmbSyntaxElementType<IElementType> = JSTokenTypes.RPAR.createAdapter()
    override val COMMA: EmbSyntaxElementType<IElementType> = JSTokenTypes.COMMA.createAdapter()
    override val COMMENTS: Set<EmbSyntaxElementType<IElementType>> =
        JSTokenTypes.COMMENTS.types.map { it.createAdapter() }.toSet()
    override val RBRACE: EmbSyntaxElementType<IElementType> = JSTokenTypes.RBRACE.createAdapter()
    override val LBRACE: EmbSyntaxElementType<IElementType> = JSTokenTypes.LBRACE.createAdapter()
    /**
     * JSX embeds expressions between its own brace tokens, XML_RBRACE and XML_LBRACE, so these are
     * exposed separately from RBRACE and LBRACE.
     */
    override val JSX_RBRACE: EmbSyntaxElementType<IElementType> = JSTokenTypes.XML_RBRACE.createAdapter()
    override val JSX_LBRACE: EmbSyntaxElementType<IElementType> = JSTokenTypes.XML_LBRACE.createAdapter()
    override val SEMICOLON: EmbSyntaxElementType<IElementType> =
        JSTokenTypes.SEMICOLON.createAdapter()
    override val WHITE_SPACE: EmbSyntaxElementType<IElementType> =
        JSTokenTypes.WHITE_SPACE.createAdapter()

    /**
     * Because this is a function rather than a property, every initializer above can call it even
     * though it is declared last.
     */
    private fun IElementType.createAdapter(): EmbSyntaxElementType<IElementType> =
        EmbSyntaxElementTypeAdapter(this)
}
