// Stands in for the IDE platform's Java parser: the Fleet names of the Java token types.
package fleet.com.intellij.psi.java

import com.intellij.java.syntax.element.JavaSyntaxTokenType

object JavaTokenType {
    @JvmField val ASTERISK = JavaSyntaxTokenType.ASTERISK
    @JvmField val COMMA = JavaSyntaxTokenType.COMMA
    @JvmField val DOT = JavaSyntaxTokenType.DOT
    @JvmField val ELLIPSIS = JavaSyntaxTokenType.ELLIPSIS
    @JvmField val IDENTIFIER = JavaSyntaxTokenType.IDENTIFIER
    @JvmField val LPARENTH = JavaSyntaxTokenType.LPARENTH
    @JvmField val RPARENTH = JavaSyntaxTokenType.RPARENTH
    @JvmField val WHITE_SPACE = JavaSyntaxTokenType.WHITE_SPACE
}
