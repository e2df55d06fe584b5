// Stands in for the IDE platform's parser: element types and sets of them. The same classes serve the
// Fleet PSI names and the newer platform syntax names (com.intellij.platform.syntax).
package fleet.com.intellij.psi.tree

/** The type of a syntax node or token; compared by identity. */
open class IElementType(val debugName: String) {
    override fun toString(): String = debugName
}

/** An immutable set of element types. */
class TokenSet private constructor(private val elements: Set<IElementType>) : Set<IElementType> by elements {
    val types: Array<IElementType> get() = elements.toTypedArray()

    operator fun plus(other: TokenSet): TokenSet = TokenSet(elements + other.elements)

    override fun toString(): String = elements.toString()

    companion object {
        @JvmStatic
        fun create(vararg types: IElementType): TokenSet = TokenSet(types.toSet())
    }
}
