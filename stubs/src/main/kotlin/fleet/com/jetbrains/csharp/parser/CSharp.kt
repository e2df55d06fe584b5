// Stands in for the IDE platform's C# parser: the node and token types callers test for and the syntax
// table of the generic stand-in parser.
package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.parsing.builder.COMMON_SYMBOLS
import fleet.com.jetbrains.lang.parsing.builder.Construct
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable
import fleet.com.jetbrains.lang.parsing.builder.typesOf

/** The node of a declared name. */
open class CsIdRoleNode(debugName: String) : IElementType(debugName)

open class CsTypeDeclarationNode(debugName: String) : IElementType(debugName)

open class CsMemberDeclarationNode(debugName: String) : IElementType(debugName)

open class CsAttributeDeclarationNode(debugName: String) : IElementType(debugName)

object CSharpTokenType {
    @JvmField val IDENTIFIER = IElementType("IDENTIFIER")
    @JvmField val END_OF_LINE_COMMENT = IElementType("END_OF_LINE_COMMENT")
    @JvmField val C_STYLE_COMMENT = IElementType("C_STYLE_COMMENT")
    @JvmField val DOC_COMMENT = IElementType("DOC_COMMENT")
    @JvmField val COMMENTS = TokenSet.create(END_OF_LINE_COMMENT, C_STYLE_COMMENT, DOC_COMMENT)
}

object CsNode {
    @JvmField val BLOCK_LIST = IElementType("BLOCK_LIST")
    @JvmField val CLASS_DECLARATION = CsTypeDeclarationNode("CLASS_DECLARATION")
    @JvmField val CTOR_DECLARATION = CsMemberDeclarationNode("CTOR_DECLARATION")
    @JvmField val ENUM_DECLARATION = CsTypeDeclarationNode("ENUM_DECLARATION")
    @JvmField val METHOD_DECLARATION = CsMemberDeclarationNode("METHOD_DECLARATION")
    @JvmField val PROPERTY_DECLARATION = CsMemberDeclarationNode("PROPERTY_DECLARATION")
    @JvmField val USING_DIRECTIVE = IElementType("USING_DIRECTIVE")
}

/**
 * Only the words listed below are keywords. Other reserved C# words, such as `break`, `continue`,
 * `do`, `lock`, `event`, `delegate` and `operator`, lex as IDENTIFIER, whereas the platform's C#
 * lexer gives every reserved word a keyword type.
 */
internal val cSharpTable: SyntaxTable = CsNode.run {
    val id = CsIdRoleNode("DECLARATION_ID")
    val parameters = IElementType("FORMAL_PARAMETER_LIST")
    val type = { t: IElementType -> Construct(t, BLOCK_LIST, nameWrapper = id, classLike = true) }
    val member = { t: IElementType -> Construct(t, BLOCK_LIST, parameters, nameWrapper = id) }
    SyntaxTable(
        file = IElementType("CS_FILE"),
        identifier = CSharpTokenType.IDENTIFIER,
        keywords = typesOf(
            "using", "namespace", "class", "interface", "struct", "record", "enum", "public", "private", "protected",
            "internal", "static", "void", "int", "string", "bool", "var", "new", "return", "if", "else", "for",
            "foreach", "while", "switch", "case", "try", "catch", "finally", "throw", "null", "true", "false", "this",
            "base", "override", "virtual", "abstract", "sealed", "async", "await", "readonly", "get", "set",
        ),
        symbols = COMMON_SYMBOLS,
        string = IElementType("STRING_LITERAL"),
        number = IElementType("INTEGER_LITERAL"),
        lineComment = CSharpTokenType.END_OF_LINE_COMMENT,
        lineDocComment = CSharpTokenType.DOC_COMMENT,
        blockComment = CSharpTokenType.C_STYLE_COMMENT,
        other = IElementType("BAD_CHARACTER"),
        charLiterals = true,
        constructs = mapOf(
            "using" to Construct(USING_DIRECTIVE, named = false, expression = true),
            "namespace" to Construct(IElementType("NAMESPACE_DECLARATION"), BLOCK_LIST),
            "class" to type(CLASS_DECLARATION),
            "interface" to type(CLASS_DECLARATION),
            "struct" to type(CLASS_DECLARATION),
            "record" to type(CLASS_DECLARATION),
            "enum" to type(ENUM_DECLARATION),
        ),
        function = member(METHOD_DECLARATION),
        constructor = member(CTOR_DECLARATION),
        property = Construct(PROPERTY_DECLARATION, IElementType("ACCESSOR_DECLARATIONS"), nameWrapper = id),
        field = Construct(IElementType("FIELD_DECLARATION"), nameWrapper = id),
        localVariable = Construct(IElementType("LOCAL_VARIABLE_DECLARATION"), nameWrapper = id),
        typeBeforeName = true,
        annotation = CsAttributeDeclarationNode("ATTRIBUTE"),
        annotationStart = "[",
        block = BLOCK_LIST,
        reference = IElementType("REFERENCE_EXPRESSION"),
        typeReference = IElementType("TYPE_USAGE"),
        call = IElementType("INVOCATION_EXPRESSION"),
        arguments = IElementType("ARGUMENT_LIST"),
        parameter = IElementType("FORMAL_PARAMETER"),
        parameterName = id,
    )
}
