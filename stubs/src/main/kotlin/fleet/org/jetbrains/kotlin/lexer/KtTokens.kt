// Stands in for the IDE platform's Kotlin lexer: the token types callers test for.
package fleet.org.jetbrains.kotlin.lexer

import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.parsing.builder.COMMON_SYMBOLS
import fleet.org.jetbrains.kotlin.kdoc.lexer.KDocTokens

object KtTokens {
    @JvmField val IDENTIFIER = IElementType("IDENTIFIER")
    @JvmField val WHITE_SPACE = TokenType.WHITE_SPACE
    @JvmField val EOL_COMMENT = IElementType("EOL_COMMENT")
    @JvmField val BLOCK_COMMENT = IElementType("BLOCK_COMMENT")
    @JvmField val DOC_COMMENT = KDocTokens.KDOC
    @JvmField val EQ = IElementType("EQ")
    @JvmField val MUL = IElementType("MUL")
    @JvmField val LBRACE = COMMON_SYMBOLS.getValue("{")
    @JvmField val RBRACE = COMMON_SYMBOLS.getValue("}")
    @JvmField val RPAR = COMMON_SYMBOLS.getValue(")")
    @JvmField val SEMICOLON = COMMON_SYMBOLS.getValue(";")
    @JvmField val WHITESPACES = TokenSet.create(WHITE_SPACE)
    /**
     * The real KtTokens.COMMENTS also holds SHEBANG_COMMENT, which this stub does not define.
     */
    @JvmField val COMMENTS = TokenSet.create(EOL_COMMENT, BLOCK_COMMENT, DOC_COMMENT)
}
