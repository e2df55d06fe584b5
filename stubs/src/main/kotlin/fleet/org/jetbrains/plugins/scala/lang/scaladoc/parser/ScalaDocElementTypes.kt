// Stands in for the IDE platform's Scala parser: the ScalaDoc comment type.
package fleet.org.jetbrains.plugins.scala.lang.scaladoc.parser

import fleet.com.intellij.psi.tree.IElementType

object ScalaDocElementTypes {
    @JvmField val SCALA_DOC_COMMENT = IElementType("SCALA_DOC_COMMENT")
}
