// Stands in for the IDE platform's Swift lexer: the whitespace token types.
package fleet.com.jetbrains.swift.lexer

import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.TokenSet

object SwiftTokenTypes {
    @JvmField val WHITE_SPACE = TokenType.WHITE_SPACE
    @JvmField val WHITESPACES = TokenSet.create(WHITE_SPACE)
}
