// Stands in for the IDE platform's TypeScript parser: the parser definitions of TypeScript and TSX.
package fleet.com.intellij.lang.javascript.dialects

import fleet.com.intellij.lang.ParserDefinition
import fleet.com.intellij.lang.javascript.javaScriptTable

private val typeScriptTable = javaScriptTable(typeScript = true)

open class TypeScriptParserDefinition : ParserDefinition(typeScriptTable)

class TypeScriptJSXParserDefinition : TypeScriptParserDefinition()
