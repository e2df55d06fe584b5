/*
 * A TypeScript PSI parser that passes everything to TxPsiParser except wrap, which tags the
 * builder so the JavaScript parser gets built as a TypeScript parser.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.javascript.parsing.JSParsingContextUtil
import fleet.com.intellij.lang.javascript.parsing.JavaScriptParser
import fleet.com.intellij.psi.FleetPsiParser
import java.util.function.Function

class TypeScriptPsiParser : FleetPsiParser by TxPsiParser() {
    override fun wrap(builder: PsiBuilder): PsiBuilder {
        // Unlike TypeScriptParser.wrap, this skips the delegate's wrap and supplies no dialect. It
        // changes the given builder in place and returns that same builder.
        return builder.apply {
            putUserData(
                JSParsingContextUtil.PARSER_FACTORY_KEY,
                Function<PsiBuilder, JavaScriptParser> { builder ->
                    fleet.com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptParser(builder)
                }
            )
        }
    }
}
