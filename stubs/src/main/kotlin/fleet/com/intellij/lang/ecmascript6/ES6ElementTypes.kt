// Stands in for the IDE platform's JavaScript parser: the ES6 names of JavaScript node types.
package fleet.com.intellij.lang.ecmascript6

import fleet.com.intellij.lang.javascript.JSElementTypes

object ES6ElementTypes {
    @JvmField val CLASS = JSElementTypes.CLASS
    @JvmField val FIELD = JSElementTypes.FIELD
    @JvmField val FIELD_STATEMENT = JSElementTypes.FIELD_STATEMENT
}
