// Stands in for the IDE platform's C/C++ lexer: the token types callers test for.
package com.obdeza.lexer

import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

open class CppElementType(debugName: String) : IElementType(debugName)

object CppTokenTypes {
    @JvmField val BLOCK_COMMENT = CppElementType("BLOCK_COMMENT")
    @JvmField val CLASS_KEYWORD = CppElementType("CLASS_KEYWORD")
    @JvmField val ENUM_KEYWORD = CppElementType("ENUM_KEYWORD")
    @JvmField val EOL_COMMENT = CppElementType("EOL_COMMENT")
    @JvmField val EQ = CppElementType("EQ")
    @JvmField val GT = CppElementType("GT")
    @JvmField val GTEQ = CppElementType("GTEQ")
    @JvmField val GTGT = CppElementType("GTGT")
    @JvmField val GTGTEQ = CppElementType("GTGTEQ")
    @JvmField val LBRACE = CppElementType("LBRACE")
    @JvmField val NAMESPACE_CPP_KEYWORD = CppElementType("NAMESPACE_CPP_KEYWORD")
    @JvmField val RBRACE = CppElementType("RBRACE")
    @JvmField val SEMICOLON = CppElementType("SEMICOLON")
    @JvmField val STRUCT_KEYWORD = CppElementType("STRUCT_KEYWORD")
    @JvmField val WHITESPACES = TokenSet.create(TokenType.WHITE_SPACE)
}
