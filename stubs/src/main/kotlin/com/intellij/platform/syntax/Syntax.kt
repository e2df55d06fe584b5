// Stands in for the IDE platform's syntax library: element types, sets of them, languages and
// cancellation. The element types are the ones of the Fleet stand-in (fleet.com.intellij.psi.tree).
package com.intellij.platform.syntax

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

typealias SyntaxElementType = IElementType

typealias SyntaxElementTypeSet = TokenSet

fun syntaxElementTypeSetOf(vararg types: SyntaxElementType): SyntaxElementTypeSet = TokenSet.create(*types)

data class SyntaxLanguage(val id: String)

fun interface CancellationProvider {
    /** Throws when the parse is to stop. */
    fun checkCancelled()
}
