/*
 * Lets JavaScript parsing run through a TypeScript parser for a chosen dialect. Each instance
 * pairs a dialect with a matching delegate, and the private constructor leaves the companion
 * factories as the only way to build one. Every parser operation except wrap goes to the delegate.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.javascript.JSLanguageDialect
import fleet.com.intellij.lang.javascript.JavaScriptSupportLoader
import fleet.com.intellij.lang.javascript.parsing.JSParsingContextUtil
import fleet.com.intellij.lang.javascript.parsing.JavaScriptParser
import fleet.com.intellij.psi.FleetPsiParser
import java.util.function.Function

/**
 * Delegating parser that sets the PARSER_FACTORY_KEY UserData on the wrapped builder,
 * so that the JS parser is created as a TypeScript parser for the given [dialect].
 */
class TypeScriptParser private constructor(
    private val dialect: JSLanguageDialect,
    private val delegate: FleetPsiParser
) : FleetPsiParser by delegate {
    companion object {
        fun forTypeScript(): TypeScriptParser = TypeScriptParser(JavaScriptSupportLoader.TYPESCRIPT, TxPsiParser())
        fun forTypeScriptJsx(): TypeScriptParser =
            TypeScriptParser(JavaScriptSupportLoader.TYPESCRIPT_JSX, TypeScriptJsxPsiParser())
    }

    override fun wrap(builder: PsiBuilder): PsiBuilder {
        // The factory key is set on the builder the delegate returns, which is the one handed back
        // to the caller.
        val wrappedBuilder = delegate.wrap(builder)
        // The lambda shadows the outer builder and uses the one passed to it. Each call makes a
        // new TypeScriptParser with this instance's dialect.
        wrappedBuilder.putUserData(
            JSParsingContextUtil.PARSER_FACTORY_KEY,
            Function<PsiBuilder, JavaScriptParser> { builder ->
                fleet.com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptParser(dialect, builder)
            }
        )
        return wrappedBuilder
    }
}
