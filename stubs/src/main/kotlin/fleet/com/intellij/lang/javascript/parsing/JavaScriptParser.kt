// Stands in for the IDE platform's JavaScript parser: the parser a builder may be given through
// PARSER_FACTORY_KEY. The stand-in builds trees from the parser definition's syntax table, so the
// parser records its builder only.
package fleet.com.intellij.lang.javascript.parsing

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.openapi.util.Key
import java.util.function.Function

open class JavaScriptParser(val builder: PsiBuilder)

object JSParsingContextUtil {
    @JvmField val PARSER_FACTORY_KEY = Key<Function<PsiBuilder, JavaScriptParser>>("JS_PARSER_FACTORY")
}
