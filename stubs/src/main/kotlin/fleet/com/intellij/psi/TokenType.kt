// Stands in for the IDE platform's parser: the token types that every language shares.
package fleet.com.intellij.psi

import fleet.com.intellij.psi.tree.IElementType

object TokenType {
    @JvmField val WHITE_SPACE = IElementType("WHITE_SPACE")
    @JvmField val ERROR_ELEMENT = IElementType("ERROR_ELEMENT")
    @JvmField val DUMMY_HOLDER = IElementType("DUMMY_HOLDER")
}
