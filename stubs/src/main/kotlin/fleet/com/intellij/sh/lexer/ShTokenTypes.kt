// Stands in for the IDE platform's shell-script lexer: the token types callers test for.
package fleet.com.intellij.sh.lexer

import fleet.com.intellij.psi.tree.IElementType

object ShTokenTypes {
    @JvmField val COMMENT = IElementType("Comment")
    @JvmField val LINE_CONTINUATION = IElementType("line continuation")
    @JvmField val WHITESPACE = IElementType("whitespace")
}
