/*
 * A default PSI parser driven by the TypeScript JSX parser definition. It serves as the TSX
 * delegate for TypeScriptParser.forTypeScriptJsx.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import fleet.com.intellij.lang.javascript.dialects.TypeScriptJSXParserDefinition
import fleet.com.intellij.psi.DefaultPsiParser

internal class TypeScriptJsxPsiParser : DefaultPsiParser(TypeScriptJSXParserDefinition())
