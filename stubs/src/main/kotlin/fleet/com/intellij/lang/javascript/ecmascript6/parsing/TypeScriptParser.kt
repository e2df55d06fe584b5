// Stands in for the IDE platform's TypeScript parser (see JavaScriptParser).
package fleet.com.intellij.lang.javascript.ecmascript6.parsing

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.javascript.JSLanguageDialect
import fleet.com.intellij.lang.javascript.JavaScriptSupportLoader
import fleet.com.intellij.lang.javascript.parsing.JavaScriptParser

class TypeScriptParser(val dialect: JSLanguageDialect, builder: PsiBuilder) : JavaScriptParser(builder) {
    constructor(builder: PsiBuilder) : this(JavaScriptSupportLoader.TYPESCRIPT, builder)
}
