// Stands in for the IDE platform's Java parser: sets of Java node types.
package fleet.com.intellij.psi.impl.source

import com.intellij.java.syntax.element.JavaDocSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxElementType
import fleet.com.intellij.psi.tree.TokenSet

object BasicElementTypes {
    @JvmField val BASIC_MEMBER_BIT_SET =
        TokenSet.create(JavaSyntaxElementType.CLASS, JavaSyntaxElementType.METHOD, JavaSyntaxElementType.FIELD)
}

object BasicJavaDocElementType {
    @JvmField val DOC_COMMENT = JavaDocSyntaxElementType.DOC_COMMENT
}
