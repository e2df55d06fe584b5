// Stands in for the IDE platform's syntax library: the token types every language shares.
package com.intellij.platform.syntax.element

import fleet.com.intellij.psi.TokenType

object SyntaxTokenTypes {
    @JvmField val WHITE_SPACE = TokenType.WHITE_SPACE
    @JvmField val ERROR_ELEMENT = TokenType.ERROR_ELEMENT
}
