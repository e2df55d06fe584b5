// Stands in for the IDE platform's Kotlin parser: the node types callers test for and the syntax table
// of the generic stand-in parser.
package fleet.org.jetbrains.kotlin

import fleet.com.intellij.lang.ParserDefinition
import fleet.com.intellij.psi.DefaultPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.parsing.builder.COMMON_SYMBOLS
import fleet.com.jetbrains.lang.parsing.builder.Construct
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable
import fleet.com.jetbrains.lang.parsing.builder.typesOf
import fleet.org.jetbrains.kotlin.lexer.KtTokens

object KtNodeTypes {
    @JvmField val ANNOTATION_ENTRY = IElementType("ANNOTATION_ENTRY")
    @JvmField val BINARY_EXPRESSION = IElementType("BINARY_EXPRESSION")
    @JvmField val BLOCK = IElementType("BLOCK")
    @JvmField val BODY = IElementType("BODY")
    @JvmField val CALL_EXPRESSION = IElementType("CALL_EXPRESSION")
    @JvmField val CATCH = IElementType("CATCH")
    @JvmField val CLASS = IElementType("CLASS")
    @JvmField val CLASS_BODY = IElementType("CLASS_BODY")
    @JvmField val CLASS_INITIALIZER = IElementType("CLASS_INITIALIZER")
    @JvmField val DOT_QUALIFIED_EXPRESSION = IElementType("DOT_QUALIFIED_EXPRESSION")
    @JvmField val DO_WHILE = IElementType("DO_WHILE")
    @JvmField val ELSE = IElementType("ELSE")
    @JvmField val FINALLY = IElementType("FINALLY")
    @JvmField val FOR = IElementType("FOR")
    @JvmField val FUN = IElementType("FUN")
    @JvmField val IF = IElementType("IF")
    @JvmField val IMPORT_ALIAS = IElementType("IMPORT_ALIAS")
    @JvmField val IMPORT_DIRECTIVE = IElementType("IMPORT_DIRECTIVE")
    @JvmField val IMPORT_LIST = IElementType("IMPORT_LIST")
    @JvmField val LAMBDA_EXPRESSION = IElementType("LAMBDA_EXPRESSION")
    @JvmField val MODIFIER_LIST = IElementType("MODIFIER_LIST")
    @JvmField val OBJECT_DECLARATION = IElementType("OBJECT_DECLARATION")
    @JvmField val PACKAGE_DIRECTIVE = IElementType("PACKAGE_DIRECTIVE")
    @JvmField val PRIMARY_CONSTRUCTOR = IElementType("PRIMARY_CONSTRUCTOR")
    @JvmField val PROPERTY = IElementType("PROPERTY")
    @JvmField val PROPERTY_ACCESSOR = IElementType("PROPERTY_ACCESSOR")
    @JvmField val PROPERTY_DELEGATE = IElementType("PROPERTY_DELEGATE")
    @JvmField val REFERENCE_EXPRESSION = IElementType("REFERENCE_EXPRESSION")
    @JvmField val SAFE_ACCESS_EXPRESSION = IElementType("SAFE_ACCESS_EXPRESSION")
    @JvmField val SECONDARY_CONSTRUCTOR = IElementType("SECONDARY_CONSTRUCTOR")
    @JvmField val THEN = IElementType("THEN")
    @JvmField val TRY = IElementType("TRY")
    @JvmField val TYPE_REFERENCE = IElementType("TYPE_REFERENCE")
    @JvmField val VALUE_ARGUMENT = IElementType("VALUE_ARGUMENT")
    @JvmField val VALUE_ARGUMENT_LIST = IElementType("VALUE_ARGUMENT_LIST")
    @JvmField val VALUE_ARGUMENT_NAME = IElementType("VALUE_ARGUMENT_NAME")
    @JvmField val VALUE_PARAMETER = IElementType("VALUE_PARAMETER")
    @JvmField val VALUE_PARAMETER_LIST = IElementType("VALUE_PARAMETER_LIST")
    @JvmField val WHEN = IElementType("WHEN")
    @JvmField val WHEN_ENTRY = IElementType("WHEN_ENTRY")
    @JvmField val WHILE = IElementType("WHILE")
}

/**
 * The if construct here gives its braces a BLOCK node directly, and no construct builds CATCH or
 * FINALLY. The real Kotlin parser wraps the branches of an if in THEN and ELSE nodes and gives
 * each catch and finally clause its own node.
 */
internal val kotlinTable: SyntaxTable = KtNodeTypes.run {
    // Each string here takes the single REGULAR_STRING_PART token type, while the real Kotlin
    // lexer also emits separate quote tokens and template entries inside a string.
    SyntaxTable(
        file = IElementType("kotlin.FILE"),
        identifier = KtTokens.IDENTIFIER,
        keywords = typesOf(
            "package", "import", "class", "interface", "object", "fun", "val", "var", "constructor", "typealias",
            "if", "else", "for", "while", "do", "when", "try", "catch", "finally", "return", "throw", "break",
            "continue", "in", "is", "as", "this", "super", "null", "true", "false",
        ),
        symbols = COMMON_SYMBOLS + mapOf("=" to KtTokens.EQ, "*" to KtTokens.MUL),
        string = IElementType("REGULAR_STRING_PART"),
        number = IElementType("INTEGER_LITERAL"),
        lineComment = KtTokens.EOL_COMMENT,
        blockComment = KtTokens.BLOCK_COMMENT,
        docComment = KtTokens.DOC_COMMENT,
        whiteSpace = KtTokens.WHITE_SPACE,
        other = IElementType("BAD_CHARACTER"),
        charLiterals = true,
        constructs = mapOf(
            "package" to Construct(PACKAGE_DIRECTIVE, named = false, expression = true),
            "import" to Construct(IMPORT_DIRECTIVE, named = false, expression = true),
            "class" to Construct(CLASS, CLASS_BODY, VALUE_PARAMETER_LIST, PRIMARY_CONSTRUCTOR, classLike = true),
            "interface" to Construct(CLASS, CLASS_BODY, classLike = true),
            "object" to Construct(OBJECT_DECLARATION, CLASS_BODY, classLike = true),
            "fun" to Construct(FUN, BLOCK, VALUE_PARAMETER_LIST),
            "val" to Construct(PROPERTY),
            "var" to Construct(PROPERTY),
            "constructor" to Construct(SECONDARY_CONSTRUCTOR, BLOCK, VALUE_PARAMETER_LIST, named = false),
            "init" to Construct(CLASS_INITIALIZER, BLOCK, named = false),
            "if" to Construct(IF, BLOCK, named = false),
            "for" to Construct(FOR, BODY, named = false),
            "while" to Construct(WHILE, BODY, named = false),
            "do" to Construct(DO_WHILE, BODY, named = false),
            "when" to Construct(WHEN, named = false, members = WHEN_ENTRY),
            "try" to Construct(TRY, BLOCK, named = false),
        ),
        modifierList = MODIFIER_LIST,
        annotation = ANNOTATION_ENTRY,
        block = BLOCK,
        reference = REFERENCE_EXPRESSION,
        typeReference = TYPE_REFERENCE,
        dotQualified = DOT_QUALIFIED_EXPRESSION,
        call = CALL_EXPRESSION,
        arguments = VALUE_ARGUMENT_LIST,
        argument = VALUE_ARGUMENT,
        parameter = VALUE_PARAMETER,
        literal = IElementType("STRING_TEMPLATE"),
        lambda = LAMBDA_EXPRESSION,
        importTypes = setOf(IMPORT_DIRECTIVE),
        importList = IMPORT_LIST,
    )
}

class KotlinPsiParser : DefaultPsiParser(ParserDefinition(kotlinTable))
