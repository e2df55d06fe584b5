// Stands in for the IDE platform's Scala lexer: the token types callers test for.
package fleet.org.jetbrains.plugins.scala.lang.lexer

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

object ScalaTokenTypes {
    @JvmField val tASSIGN = IElementType("=")
    @JvmField val tBLOCK_COMMENT = IElementType("BlockComment")
    @JvmField val tIDENTIFIER = IElementType("identifier")
    @JvmField val tLBRACE = IElementType("{")
    @JvmField val tLINE_COMMENT = IElementType("comment")
    @JvmField val tRBRACE = IElementType("}")
    @JvmField val tSEMICOLON = IElementType(";")
    @JvmField val tWHITE_SPACE_IN_LINE = IElementType("white space in line")
    @JvmField val WHITES_SPACES_TOKEN_SET = TokenSet.create(tWHITE_SPACE_IN_LINE)
}
