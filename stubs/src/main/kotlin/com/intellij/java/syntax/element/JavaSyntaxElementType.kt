// Stands in for the IDE platform's Java parser: the node and token types callers test for. The Fleet
// Java names (fleet.com.intellij.psi.java) are the same objects.
package com.intellij.java.syntax.element

import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType

/**
 * Only sixteen node types are defined here, far fewer than the platform's Java element types,
 * which also cover statements and expressions such as IF_STATEMENT and BINARY_EXPRESSION.
 */
object JavaSyntaxElementType {
    @JvmField val ANNOTATION_METHOD = IElementType("ANNOTATION_METHOD")
    @JvmField val BLOCK_STATEMENT = IElementType("BLOCK_STATEMENT")
    @JvmField val CLASS = IElementType("CLASS")
    @JvmField val CODE_BLOCK = IElementType("CODE_BLOCK")
    @JvmField val FIELD = IElementType("FIELD")
    @JvmField val IMPORT_LIST = IElementType("IMPORT_LIST")
    @JvmField val IMPORT_STATEMENT = IElementType("IMPORT_STATEMENT")
    @JvmField val JAVA_CODE_REFERENCE = IElementType("JAVA_CODE_REFERENCE")
    @JvmField val LOCAL_VARIABLE = IElementType("LOCAL_VARIABLE")
    @JvmField val METHOD = IElementType("METHOD")
    @JvmField val METHOD_CALL_EXPRESSION = IElementType("METHOD_CALL_EXPRESSION")
    @JvmField val MODIFIER_LIST = IElementType("MODIFIER_LIST")
    @JvmField val PACKAGE_STATEMENT = IElementType("PACKAGE_STATEMENT")
    @JvmField val PARAMETER = IElementType("PARAMETER")
    @JvmField val PARAMETER_LIST = IElementType("PARAMETER_LIST")
    @JvmField val REFERENCE_EXPRESSION = IElementType("REFERENCE_EXPRESSION")
}

object JavaSyntaxTokenType {
    @JvmField val ASTERISK = IElementType("ASTERISK")
    @JvmField val CLASS_KEYWORD = IElementType("CLASS_KEYWORD")
    @JvmField val C_STYLE_COMMENT = IElementType("C_STYLE_COMMENT")
    @JvmField val COMMA = IElementType("COMMA")
    @JvmField val DOT = IElementType("DOT")
    @JvmField val ELLIPSIS = IElementType("ELLIPSIS")
    @JvmField val END_OF_LINE_COMMENT = IElementType("END_OF_LINE_COMMENT")
    @JvmField val IDENTIFIER = IElementType("IDENTIFIER")
    @JvmField val LBRACE = IElementType("LBRACE")
    @JvmField val LPARENTH = IElementType("LPARENTH")
    @JvmField val PRIVATE_KEYWORD = IElementType("PRIVATE_KEYWORD")
    @JvmField val RBRACE = IElementType("RBRACE")
    @JvmField val RPARENTH = IElementType("RPARENTH")
    @JvmField val SEMICOLON = IElementType("SEMICOLON")
    @JvmField val WHITE_SPACE = TokenType.WHITE_SPACE
}

object JavaDocSyntaxElementType {
    @JvmField val DOC_COMMENT = IElementType("DOC_COMMENT")
}
