// Stands in for the IDE platform's parser: the syntax tree node and the navigation helpers callers use.
package fleet.com.jetbrains.lang.syntax

import fleet.com.intellij.psi.tree.IElementType

/**
 * A node of a parsed text: a token (no children) or a composite covering its children.
 * Offsets are character offsets into the parsed text, the end exclusive.
 */
class SyntaxNode(
    val type: IElementType,
    val startOffset: Int,
    val endOffset: Int,
    private val source: CharSequence,
    childNodes: List<SyntaxNode> = emptyList(),
) {
    private val childList: List<SyntaxNode> = childNodes
    private var parentNode: SyntaxNode? = null
    private var indexInParent = 0

    init {
        childList.forEachIndexed { index, child ->
            child.parentNode = this
            child.indexInParent = index
        }
    }

    val text: String
        @JvmName("textValue") get() = source.subSequence(startOffset, endOffset).toString()

    fun getText(): String = text

    val children: Sequence<SyntaxNode> get() = childList.asSequence()

    fun parent(): SyntaxNode? = parentNode

    fun nextSibling(): SyntaxNode? = parentNode?.childList?.getOrNull(indexInParent + 1)

    fun prevSibling(): SyntaxNode? = if (indexInParent == 0) null else parentNode?.childList?.getOrNull(indexInParent - 1)

    val prevSibling: SyntaxNode? get() = prevSibling()

    fun lastChild(): SyntaxNode? = childList.lastOrNull()

    /** The child whose range holds [offset] (a child ending at it counts when no other does). */
    fun childByOffset(offset: Int): SyntaxNode? =
        childList.firstOrNull { offset >= it.startOffset && offset < it.endOffset }
            ?: childList.lastOrNull { offset == it.endOffset }

    override fun toString(): String = "$type[$startOffset,$endOffset)"
}

val SyntaxNode.length: Int get() = endOffset - startOffset

fun SyntaxNode.children(): Sequence<SyntaxNode> = children

fun SyntaxNode.next(): SyntaxNode? = nextSibling()

/** The node and its ancestors up to the root. */
fun SyntaxNode.ancestors(): Sequence<SyntaxNode> = generateSequence(this) { it.parent() }

/** Pre-order walk over the node and its descendants; [walkInto] false skips a node's subtree. */
fun SyntaxNode.descendants(walkInto: (SyntaxNode) -> Boolean = { true }): Sequence<SyntaxNode> = sequence {
    val stack = ArrayDeque(listOf(this@descendants))
    while (stack.isNotEmpty()) {
        val node = stack.removeLast()
        yield(node)
        if (walkInto(node)) node.children.toList().asReversed().forEach { stack.addLast(it) }
    }
}

/** The nodes whose range holds [offset], from the outermost down to the leaf. */
fun SyntaxNode.descendantsByOffset(offset: Int): Sequence<SyntaxNode> =
    generateSequence(takeIf { offset in startOffset..endOffset }) { it.childByOffset(offset) }

fun SyntaxNode.leafByOffset(offset: Int): SyntaxNode? = descendantsByOffset(offset).lastOrNull()

fun SyntaxNode.findFirstChild(predicate: (SyntaxNode) -> Boolean): SyntaxNode? = children.firstOrNull(predicate)

fun SyntaxNode.findFirstChild(type: IElementType): SyntaxNode? = findFirstChild { it.type == type }

fun SyntaxNode.findLastChild(predicate: (SyntaxNode) -> Boolean): SyntaxNode? = children.lastOrNull(predicate)
