// Stands in for the IDE platform's Java parser: the Fleet parser definition of Java.
package fleet.com.intellij.lang.java

import com.intellij.java.syntax.javaTable
import fleet.com.intellij.lang.ParserDefinition

class JavaParserDefinition : ParserDefinition(javaTable)
