// Stands in for the IDE platform's JavaScript and TypeScript parsers.
package fleet.com.intellij.javascript

import fleet.com.intellij.lang.ParserDefinition
import fleet.com.intellij.lang.javascript.dialects.TypeScriptParserDefinition
import fleet.com.intellij.lang.javascript.javaScriptTable
import fleet.com.intellij.psi.DefaultPsiParser

private val javaScriptDefinition = ParserDefinition(javaScriptTable(typeScript = false))

/** JavaScript with JSX. */
class JsxPsiParser : DefaultPsiParser(javaScriptDefinition)

/** TypeScript. */
class TxPsiParser : DefaultPsiParser(TypeScriptParserDefinition())
