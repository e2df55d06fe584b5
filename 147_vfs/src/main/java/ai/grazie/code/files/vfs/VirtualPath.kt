package ai.grazie.code.files.vfs

/**
 * An absolute path in a virtual file system: the names from the root down, written as `/a/b`. Empty names and `.`
 * are dropped, `..` goes one name up (never above the root).
 */
class VirtualPath(components: List<String>) {
    val components: List<String> = components.fold(mutableListOf<String>()) { acc, name ->
        when (name) {
            "", "." -> {}
            ".." -> acc.removeLastOrNull()
            else -> acc.add(name)
        }
        acc
    }

    val isRoot: Boolean get() = components.isEmpty()

    /** The last name, "" for the root. */
    val name: String get() = components.lastOrNull() ?: ""

    /** The part of the name after its last dot, or "". */
    val extension: String get() = name.substringAfterLast('.', "")

    val parent: VirtualPath? get() = if (isRoot) null else VirtualPath(components.dropLast(1))

    fun resolve(other: String): VirtualPath = VirtualPath(components + other.replace('\\', '/').split('/'))

    fun resolve(other: VirtualPath): VirtualPath = VirtualPath(components + other.components)

    /** Whether [other] lies strictly below this path. */
    infix fun isParentOf(other: VirtualPath): Boolean =
        other.components.size > components.size && other.components.subList(0, components.size) == components

    /** Whether this path lies strictly below [other]. */
    fun isChildOf(other: VirtualPath): Boolean = other isParentOf this

    /** Whether the name starts with a dot. */
    fun isHidden(): Boolean = name.startsWith(".")

    override fun equals(other: Any?): Boolean = other is VirtualPath && other.components == components
    override fun hashCode(): Int = components.hashCode()
    override fun toString(): String = components.joinToString("/", prefix = "/")

    companion object {
        val ROOT: VirtualPath = VirtualPath(emptyList())

        /** Parses `/a/b` (or `a/b`, read from the root). */
        fun of(path: String): VirtualPath = ROOT.resolve(path)
    }
}
