// Stands in for the IDE platform's Kotlin lexer: the KDoc comment type.
package fleet.org.jetbrains.kotlin.kdoc.lexer

import fleet.com.intellij.psi.tree.IElementType

object KDocTokens {
    @JvmField val KDOC = IElementType("KDoc")
}
