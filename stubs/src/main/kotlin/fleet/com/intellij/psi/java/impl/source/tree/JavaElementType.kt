// Stands in for the IDE platform's Java parser: the Fleet names of the Java node types.
package fleet.com.intellij.psi.java.impl.source.tree

import com.intellij.java.syntax.element.JavaDocSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType

object JavaElementType {
    @JvmField val BASIC_CODE_BLOCK = JavaSyntaxElementType.CODE_BLOCK
    @JvmField val BASIC_IMPORT_LIST = JavaSyntaxElementType.IMPORT_LIST
    @JvmField val BASIC_MODIFIER_LIST = JavaSyntaxElementType.MODIFIER_LIST
    @JvmField val BASIC_PACKAGE_STATEMENT = JavaSyntaxElementType.PACKAGE_STATEMENT
    @JvmField val CLASS = JavaSyntaxElementType.CLASS
    @JvmField val IMPORT_STATEMENT = JavaSyntaxElementType.IMPORT_STATEMENT
    @JvmField val METHOD = JavaSyntaxElementType.METHOD
    @JvmField val METHOD_CALL_EXPRESSION = JavaSyntaxElementType.METHOD_CALL_EXPRESSION
    @JvmField val REFERENCE_EXPRESSION = JavaSyntaxElementType.REFERENCE_EXPRESSION
}

object ElementType {
    @JvmField val ANNOTATION_METHOD = JavaSyntaxElementType.ANNOTATION_METHOD
    @JvmField val BASIC_CODE_BLOCK = JavaSyntaxElementType.CODE_BLOCK
    @JvmField val CLASS = JavaSyntaxElementType.CLASS
    @JvmField val DOC_COMMENT = JavaDocSyntaxElementType.DOC_COMMENT
    @JvmField val LBRACE = JavaSyntaxTokenType.LBRACE
    @JvmField val METHOD = JavaSyntaxElementType.METHOD
}
