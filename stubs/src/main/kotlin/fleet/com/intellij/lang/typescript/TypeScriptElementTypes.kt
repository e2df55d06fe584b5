// Stands in for the IDE platform's TypeScript parser: the TypeScript node types callers test for.
package fleet.com.intellij.lang.typescript

import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

object TypeScriptStubElementTypes {
    @JvmField val INDEX_SIGNATURE = IElementType("JS:INDEX_SIGNATURE")
    @JvmField val PROPERTY_SIGNATURE = IElementType("JS:PROPERTY_SIGNATURE")
    @JvmField val TYPESCRIPT_FIELD = IElementType("JS:TYPESCRIPT_FIELD")
    @JvmField val TYPESCRIPT_PARAMETER = IElementType("JS:TYPESCRIPT_PARAMETER")
    @JvmField val TYPESCRIPT_VARIABLE = IElementType("JS:TYPESCRIPT_VARIABLE")
}

object TypeScriptElementTypes {
    @JvmField val TYPESCRIPT_ENUM_FIELD = IElementType("JS:TYPESCRIPT_ENUM_FIELD")
    @JvmField val TYPESCRIPT_FIELD = TypeScriptStubElementTypes.TYPESCRIPT_FIELD
    @JvmField val TYPESCRIPT_VARIABLE = TypeScriptStubElementTypes.TYPESCRIPT_VARIABLE
    @JvmField val CLASS_LIKE_TYPES =
        TokenSet.create(JSElementTypes.CLASS, JSElementTypes.TYPESCRIPT_CLASS, JSElementTypes.TYPESCRIPT_INTERFACE)
}
