// Stands in for the IDE platform's Python parser: the classes of Python element types.
package fleet.com.jetbrains.python.psi

import fleet.com.intellij.psi.tree.IElementType

open class PyElementType(debugName: String) : IElementType(debugName)

class PyFileElementType private constructor() : PyElementType("FILE") {
    companion object {
        @JvmField val INSTANCE = PyFileElementType()
    }
}
