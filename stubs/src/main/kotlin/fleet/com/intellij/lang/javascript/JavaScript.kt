// Stands in for the IDE platform's JavaScript and TypeScript parsers: the node and token types callers
// test for and the syntax tables of the generic stand-in parser.
package fleet.com.intellij.lang.javascript

import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.intellij.lang.typescript.TypeScriptStubElementTypes
import fleet.com.jetbrains.lang.parsing.builder.COMMON_SYMBOLS
import fleet.com.jetbrains.lang.parsing.builder.Construct
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable
import fleet.com.jetbrains.lang.parsing.builder.typesOf

private fun js(name: String) = IElementType("JS:$name")

object JSElementTypes {
    @JvmField val ARGUMENT_LIST = js("ARGUMENT_LIST")
    @JvmField val ASSIGNMENT_EXPRESSION = js("ASSIGNMENT_EXPRESSION")
    @JvmField val ATTRIBUTE_LIST = js("ATTRIBUTE_LIST")
    @JvmField val BLOCK_STATEMENT = js("BLOCK_STATEMENT")
    @JvmField val CALL_EXPRESSION = js("CALL_EXPRESSION")
    @JvmField val CLASS = js("CLASS")
    @JvmField val CLASS_EXPRESSION = js("CLASS_EXPRESSION")
    @JvmField val DEFINITION_EXPRESSION = js("DEFINITION_EXPRESSION")
    @JvmField val DOC_COMMENT = js("DOC_COMMENT")
    @JvmField val EXPRESSION_STATEMENT = js("EXPRESSION_STATEMENT")
    @JvmField val FIELD = js("FIELD")
    @JvmField val FIELD_STATEMENT = js("FIELD_STATEMENT")
    @JvmField val FORMAL_PARAMETER = js("FORMAL_PARAMETER")
    @JvmField val FROM_CLAUSE = js("FROM_CLAUSE")
    @JvmField val FUNCTION_DECLARATION = js("FUNCTION_DECLARATION")
    @JvmField val FUNCTION_EXPRESSION = js("FUNCTION_EXPRESSION")
    @JvmField val IMPORTED_BINDING = js("IMPORTED_BINDING")
    @JvmField val IMPORT_CALL = js("IMPORT_CALL")
    @JvmField val IMPORT_DECLARATION = js("IMPORT_DECLARATION")
    @JvmField val IMPORT_SPECIFIER = js("IMPORT_SPECIFIER")
    @JvmField val IMPORT_SPECIFIER_ALIAS = js("IMPORT_SPECIFIER_ALIAS")
    @JvmField val IMPORT_STATEMENT = js("IMPORT_STATEMENT")
    @JvmField val LITERAL_EXPRESSION = js("LITERAL_EXPRESSION")
    @JvmField val NAMED_IMPORTS = js("NAMED_IMPORTS")
    @JvmField val OBJECT_LITERAL_EXPRESSION = js("OBJECT_LITERAL_EXPRESSION")
    @JvmField val PACKAGE_STATEMENT = js("PACKAGE_STATEMENT")
    @JvmField val PARAMETER_LIST = js("PARAMETER_LIST")
    @JvmField val PARENTHESIZED_EXPRESSION = js("PARENTHESIZED_EXPRESSION")
    @JvmField val PROPERTY = js("PROPERTY")
    @JvmField val REFERENCE_EXPRESSION = js("REFERENCE_EXPRESSION")
    @JvmField val STRING_TEMPLATE_EXPRESSION = js("STRING_TEMPLATE_EXPRESSION")
    @JvmField val TYPESCRIPT_CLASS = js("TYPESCRIPT_CLASS")
    @JvmField val TYPESCRIPT_FUNCTION = js("TYPESCRIPT_FUNCTION")
    @JvmField val TYPESCRIPT_INTERFACE = js("TYPESCRIPT_INTERFACE")
    @JvmField val TYPESCRIPT_TYPE_ALIAS = js("TYPESCRIPT_TYPE_ALIAS")
    @JvmField val VARIABLE = js("VARIABLE")
    @JvmField val VAR_STATEMENT = js("VAR_STATEMENT")
    @JvmField val WITH_CLAUSE = js("WITH_CLAUSE")
    @JvmField val WITH_ENTRY = js("WITH_ENTRY")

    @JvmField val BODY_VARIABLES = TokenSet.create(VARIABLE, TypeScriptStubElementTypes.TYPESCRIPT_VARIABLE)
    @JvmField val CLASS_EXPRESSIONS = TokenSet.create(CLASS_EXPRESSION)
    @JvmField val FUNCTION_DECLARATIONS = TokenSet.create(FUNCTION_DECLARATION, TYPESCRIPT_FUNCTION)
    @JvmField val FUNCTION_EXPRESSIONS = TokenSet.create(FUNCTION_EXPRESSION)
    @JvmField val FUNCTIONS = FUNCTION_DECLARATIONS + FUNCTION_EXPRESSIONS
    @JvmField val FUNCTION_PROPERTIES = TokenSet.create(FUNCTION_DECLARATION, TYPESCRIPT_FUNCTION)
    @JvmField val PARAMETER_LISTS = TokenSet.create(PARAMETER_LIST)
}

object JSTokenTypes {
    @JvmField val CLASS_KEYWORD = js("CLASS_KEYWORD")
    @JvmField val COLON = js("COLON")
    @JvmField val COMMA = js("COMMA")
    @JvmField val DOC_COMMENT = JSElementTypes.DOC_COMMENT
    @JvmField val DOLLAR = js("DOLLAR")
    @JvmField val DOT_DOT_DOT = js("DOT_DOT_DOT")
    @JvmField val END_OF_LINE_COMMENT = js("END_OF_LINE_COMMENT")
    @JvmField val C_STYLE_COMMENT = js("C_STYLE_COMMENT")
    @JvmField val EQ = js("EQ")
    @JvmField val FUNCTION_KEYWORD = js("FUNCTION_KEYWORD")
    @JvmField val IDENTIFIER = js("IDENTIFIER")
    @JvmField val INTERFACE_KEYWORD = js("INTERFACE_KEYWORD")
    @JvmField val LBRACE = js("LBRACE")
    @JvmField val LPAR = js("LPAR")
    @JvmField val PRIVATE_IDENTIFIER = js("PRIVATE_IDENTIFIER")
    @JvmField val RBRACE = js("RBRACE")
    @JvmField val RPAR = js("RPAR")
    @JvmField val SEMICOLON = js("SEMICOLON")
    @JvmField val STRING_LITERAL = js("STRING_LITERAL")
    @JvmField val WHITE_SPACE = TokenType.WHITE_SPACE
    @JvmField val XML_LBRACE = js("XML_LBRACE")
    @JvmField val XML_RBRACE = js("XML_RBRACE")
    @JvmField val COMMENTS = TokenSet.create(END_OF_LINE_COMMENT, C_STYLE_COMMENT, DOC_COMMENT)
}

object JSStubElementTypes {
    @JvmField val CALL_SIGNATURE = js("CALL_SIGNATURE")
    @JvmField val FUNCTION_DECLARATION = JSElementTypes.FUNCTION_DECLARATION
    @JvmField val FUNCTION_SIGNATURE = js("FUNCTION_SIGNATURE")
    @JvmField val PROPERTY = JSElementTypes.PROPERTY
    @JvmField val TYPESCRIPT_CLASS = JSElementTypes.TYPESCRIPT_CLASS
    @JvmField val TYPESCRIPT_ENUM = js("TYPESCRIPT_ENUM")
    @JvmField val TYPESCRIPT_FUNCTION = JSElementTypes.TYPESCRIPT_FUNCTION
    @JvmField val TYPESCRIPT_INTERFACE = JSElementTypes.TYPESCRIPT_INTERFACE
    @JvmField val TYPESCRIPT_MODULE = js("TYPESCRIPT_MODULE")
    @JvmField val TYPESCRIPT_TYPE_ALIAS = JSElementTypes.TYPESCRIPT_TYPE_ALIAS
    @JvmField val VARIABLE = JSElementTypes.VARIABLE
    @JvmField val VAR_STATEMENT = JSElementTypes.VAR_STATEMENT
}

object BasicJavaScriptStubElementTypes {
    @JvmField val CLASS = JSElementTypes.CLASS
}

object JSExtendedLanguagesTokenSetProvider {
    @JvmField val BLOCK_STATEMENTS = TokenSet.create(JSElementTypes.BLOCK_STATEMENT)
}

object JSFileElementTypes {
    @JvmField val FILE = js("FILE")
}

/** A dialect of JavaScript. */
class JSLanguageDialect(val id: String)

object JavaScriptSupportLoader {
    @JvmField val TYPESCRIPT = JSLanguageDialect("TypeScript")
    @JvmField val TYPESCRIPT_JSX = JSLanguageDialect("TypeScript JSX")
}

/**
 * JavaScript and TypeScript share one keyword list and one set of constructs, so a plain .js file
 * also gets interface, type, enum and namespace as TypeScript declarations: in `type = 1` the word
 * type lexes as a keyword and maps to TYPESCRIPT_TYPE_ALIAS, where the platform JavaScript parser
 * reads an assignment to a variable named type.
 */
internal fun javaScriptTable(typeScript: Boolean): SyntaxTable = JSElementTypes.run {
    val function = if (typeScript) TYPESCRIPT_FUNCTION else FUNCTION_DECLARATION
    val variable = Construct(VAR_STATEMENT, spec = if (typeScript) TypeScriptStubElementTypes.TYPESCRIPT_VARIABLE else VARIABLE)
    // break, continue, delete, void, yield, with and debugger are missing from the keywords, so
    // they lex as identifiers here, while JavaScript reserves them and the platform lexer gives
    // them keyword types.
    SyntaxTable(
        file = JSFileElementTypes.FILE,
        identifier = JSTokenTypes.IDENTIFIER,
        keywords = typesOf(
            "const", "let", "var", "import", "export", "default", "from", "return", "new", "if", "else", "for",
            "while", "do", "switch", "case", "try", "catch", "finally", "throw", "async", "await", "static", "extends",
            "this", "super", "null", "undefined", "true", "false", "typeof", "instanceof", "in", "of", "type", "enum",
            "namespace", "private", "public", "protected", "readonly",
        ) + mapOf(
            "class" to JSTokenTypes.CLASS_KEYWORD, "function" to JSTokenTypes.FUNCTION_KEYWORD,
            "interface" to JSTokenTypes.INTERFACE_KEYWORD,
        ),
        symbols = COMMON_SYMBOLS + mapOf(
            ":" to JSTokenTypes.COLON, "," to JSTokenTypes.COMMA, "..." to JSTokenTypes.DOT_DOT_DOT, "=" to JSTokenTypes.EQ,
            "{" to JSTokenTypes.LBRACE, "}" to JSTokenTypes.RBRACE, "(" to JSTokenTypes.LPAR, ")" to JSTokenTypes.RPAR,
            ";" to JSTokenTypes.SEMICOLON,
        ),
        string = JSTokenTypes.STRING_LITERAL,
        number = js("NUMERIC_LITERAL"),
        lineComment = JSTokenTypes.END_OF_LINE_COMMENT,
        blockComment = JSTokenTypes.C_STYLE_COMMENT,
        docComment = DOC_COMMENT,
        whiteSpace = JSTokenTypes.WHITE_SPACE,
        other = js("BAD_CHARACTER"),
        constructs = mapOf(
            "class" to Construct(if (typeScript) TYPESCRIPT_CLASS else CLASS, classLike = true),
            "function" to Construct(function, BLOCK_STATEMENT, PARAMETER_LIST),
            "const" to variable, "let" to variable, "var" to variable,
            "import" to Construct(IMPORT_DECLARATION, named = false, expression = true),
            "interface" to Construct(TYPESCRIPT_INTERFACE, classLike = true),
            "type" to Construct(TYPESCRIPT_TYPE_ALIAS),
            "enum" to Construct(JSStubElementTypes.TYPESCRIPT_ENUM),
            "namespace" to Construct(JSStubElementTypes.TYPESCRIPT_MODULE, BLOCK_STATEMENT),
        ),
        expressionConstructs = mapOf(
            "function" to Construct(FUNCTION_EXPRESSION, BLOCK_STATEMENT, PARAMETER_LIST),
            "class" to Construct(CLASS_EXPRESSION, classLike = true),
        ),
        method = Construct(function, BLOCK_STATEMENT, PARAMETER_LIST),
        modifierList = ATTRIBUTE_LIST,
        block = BLOCK_STATEMENT,
        statement = EXPRESSION_STATEMENT,
        reference = REFERENCE_EXPRESSION,
        call = CALL_EXPRESSION,
        arguments = ARGUMENT_LIST,
        parameter = if (typeScript) TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER else FORMAL_PARAMETER,
        literal = LITERAL_EXPRESSION,
        lambda = OBJECT_LITERAL_EXPRESSION,
        arrowFunction = FUNCTION_EXPRESSION,
        arrowParameters = PARAMETER_LIST,
        assignmentExpression = ASSIGNMENT_EXPRESSION,
        assignmentTarget = DEFINITION_EXPRESSION,
    )
}
