// Stands in for the IDE platform's Java parser: the Java syntax definition and the syntax table of the
// generic stand-in parser.
package com.intellij.java.syntax

import com.intellij.java.syntax.element.JavaDocSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import com.intellij.platform.syntax.LanguageSyntaxDefinition
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.SyntaxLanguage
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import com.intellij.platform.syntax.syntaxElementTypeSetOf
import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.multiplatform.pom.java.LanguageLevel
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.parsing.builder.COMMON_SYMBOLS
import fleet.com.jetbrains.lang.parsing.builder.Construct
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable
import fleet.com.jetbrains.lang.parsing.builder.typesOf

private val C_STYLE_COMMENT = JavaSyntaxTokenType.C_STYLE_COMMENT

/**
 * The table gives no keyword type to assert, strictfp, goto or const, which Java reserves. It also
 * has a single number type, INTEGER_LITERAL, whereas the platform's Java lexer has separate long,
 * float and double literal types.
 */
internal val javaTable: SyntaxTable = JavaSyntaxElementType.run {
    val method = Construct(METHOD, CODE_BLOCK, PARAMETER_LIST)
    SyntaxTable(
        file = IElementType("java.FILE"),
        identifier = JavaSyntaxTokenType.IDENTIFIER,
        keywords = typesOf(
            "package", "import", "interface", "enum", "record", "public", "protected", "static", "final",
            "abstract", "void", "int", "long", "short", "byte", "char", "boolean", "float", "double", "if", "else",
            "for", "while", "do", "switch", "case", "default", "try", "catch", "finally", "return", "throw", "throws",
            "new", "this", "super", "null", "true", "false", "extends", "implements", "instanceof", "break", "continue",
            "synchronized", "native", "transient", "volatile",
        ) + mapOf("class" to JavaSyntaxTokenType.CLASS_KEYWORD, "private" to JavaSyntaxTokenType.PRIVATE_KEYWORD),
        symbols = COMMON_SYMBOLS + mapOf(
            "*" to JavaSyntaxTokenType.ASTERISK, "," to JavaSyntaxTokenType.COMMA, "." to JavaSyntaxTokenType.DOT,
            "..." to JavaSyntaxTokenType.ELLIPSIS, "{" to JavaSyntaxTokenType.LBRACE, "}" to JavaSyntaxTokenType.RBRACE,
            "(" to JavaSyntaxTokenType.LPARENTH, ")" to JavaSyntaxTokenType.RPARENTH, ";" to JavaSyntaxTokenType.SEMICOLON,
        ),
        string = IElementType("STRING_LITERAL"),
        number = IElementType("INTEGER_LITERAL"),
        lineComment = JavaSyntaxTokenType.END_OF_LINE_COMMENT,
        blockComment = C_STYLE_COMMENT,
        docComment = JavaDocSyntaxElementType.DOC_COMMENT,
        whiteSpace = JavaSyntaxTokenType.WHITE_SPACE,
        other = IElementType("BAD_CHARACTER"),
        charLiterals = true,
        constructs = mapOf(
            "package" to Construct(PACKAGE_STATEMENT, named = false, expression = true),
            "import" to Construct(IMPORT_STATEMENT, named = false, expression = true),
            "class" to Construct(CLASS, classLike = true),
            "interface" to Construct(CLASS, classLike = true),
            "enum" to Construct(CLASS, classLike = true),
            "record" to Construct(CLASS, params = PARAMETER_LIST, classLike = true),
        ),
        function = method,
        field = Construct(FIELD),
        localVariable = Construct(LOCAL_VARIABLE),
        typeBeforeName = true,
        modifierList = MODIFIER_LIST,
        annotation = IElementType("ANNOTATION"),
        block = CODE_BLOCK,
        reference = REFERENCE_EXPRESSION,
        typeReference = JAVA_CODE_REFERENCE,
        call = METHOD_CALL_EXPRESSION,
        arguments = IElementType("EXPRESSION_LIST"),
        parameter = PARAMETER,
        importTypes = setOf(IMPORT_STATEMENT),
        importList = IMPORT_LIST,
    )
}

object JavaSyntaxDefinition : LanguageSyntaxDefinition(javaTable, SyntaxLanguage("JAVA")) {
    val whitespaces: SyntaxElementTypeSet = syntaxElementTypeSetOf(JavaSyntaxTokenType.WHITE_SPACE)
    val comments: SyntaxElementTypeSet =
        syntaxElementTypeSetOf(JavaSyntaxTokenType.END_OF_LINE_COMMENT, C_STYLE_COMMENT, JavaDocSyntaxElementType.DOC_COMMENT)

    /** The stand-in keeps whitespace and comments where the tree builder puts them. */
    val whitespaceOrCommentBindingPolicy: Any? = null

    /** The stand-in reads every language level alike. */
    fun createLexer(languageLevel: LanguageLevel): Lexer = createLexer()

    /**
     * The level is ignored here too: record stays in the table's keyword list at every level,
     * although Java lets record serve as an identifier, such as a local variable's name.
     */
    fun parse(languageLevel: LanguageLevel, builder: SyntaxTreeBuilder) = parse(builder)
}
