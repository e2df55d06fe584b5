package ai.grazie.code.insight.psi

import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition

import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.leafByOffset

import kotlinx.coroutines.flow.Flow

fun elementTypeIn(node: SyntaxNode, types: TokenSet): Boolean = node.type in types

@JvmName("elementTypeInOf")
fun SyntaxNode.elementTypeIn(types: TokenSet): Boolean = elementTypeIn(this, types)

fun getTextAsStr(node: SyntaxNode): String = node.text

@JvmName("getTextAsStrOf")
fun SyntaxNode.getTextAsStr(): String = text

val SyntaxNode.textAsStr: String @JvmName("textAsStrOf") get() = text

fun getStartOffsetAsInt(node: SyntaxNode): Int = node.startOffset

@JvmName("getStartOffsetAsIntOf")
fun SyntaxNode.getStartOffsetAsInt(): Int = startOffset

val SyntaxNode.startOffsetAsInt: Int @JvmName("startOffsetAsIntOf") get() = startOffset

fun getEndOffsetAsInt(node: SyntaxNode): Int = node.endOffset

@JvmName("getEndOffsetAsIntOf")
fun SyntaxNode.getEndOffsetAsInt(): Int = endOffset

val SyntaxNode.endOffsetAsInt: Int @JvmName("endOffsetAsIntOf") get() = endOffset

/** The token at [offset], or null when the offset lies outside the node. */
fun findLeaf(node: SyntaxNode, offset: Int): SyntaxNode? = node.leafByOffset(offset)

@JvmName("findLeafOf")
fun SyntaxNode.findLeaf(offset: Int): SyntaxNode? = findLeaf(this, offset)

fun SyntaxNode.findRoot(): SyntaxNode = ancestors().last()

val SyntaxNode.isRoot: Boolean get() = parent() == null

/** The offset lies in [node], its end excluded. */
fun Int.isInside(node: SyntaxNode): Boolean = this >= node.startOffset && this < node.endOffset

/** The node lies within [node]. */
fun SyntaxNode.isInside(node: SyntaxNode): Boolean = startOffset >= node.startOffset && endOffset <= node.endOffset

/** Visits the node and its descendants in document order. */
fun SyntaxNode.visitDescendants(visitor: (SyntaxNode) -> Unit) = visitDescendants({ visitor(it); true }, {})

/**
 * Walks the node and its descendants: [whenEntered] runs before a node's children and, returning false,
 * skips them; [whenLeft] runs after them.
 */
fun SyntaxNode.visitDescendants(whenEntered: (SyntaxNode) -> Boolean, whenLeft: (SyntaxNode) -> Unit) {
    if (whenEntered(this)) children.forEach { it.visitDescendants(whenEntered, whenLeft) }
    whenLeft(this)
}

/** Resolves a reference node by its start offset. */
fun <Path> useNodeStartOffsetAsReference(resolveProvider: ResolveProvider<Path, Int>): ResolveProvider<Path, SyntaxNode> =
    object : ResolveProvider<Path, SyntaxNode> {
        override suspend fun isApplicable(path: Path): Boolean = resolveProvider.isApplicable(path)

        override suspend fun resolve(path: Path, reference: SyntaxNode): Flow<SourcePosition<Path>> =
            resolveProvider.resolve(path, reference.startOffset)
    }
