package ai.grazie.code.insight.psi.codeblock

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.BlockTypeOptions
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.model.CodeBlockTree
import ai.grazie.code.insight.model.CodeElement
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

/**
 * The classes and functions of the files of one [language] as code blocks. A language names the nodes that
 * make a block ([isMatchedNode]), the nodes whose insides hold none ([isIgnoredNode]) and how a node becomes a
 * block ([extractCodeBlock]). A matched node that yields no block, or a block of a kind not asked for, passes
 * the blocks inside it on to its parent.
 */
abstract class PsiCodeBlockProvider<Path>(
    private val documentProvider: DocumentProvider<Path, *>,
    private val syntaxNodeProvider: SyntaxNodeProvider<Path>,
    val language: Language,
) {
    abstract fun isIgnoredNode(node: SyntaxNode): Boolean

    abstract fun isMatchedNode(node: SyntaxNode): Boolean

    abstract fun extractCodeBlock(node: SyntaxNode): CodeBlock?

    /** The matched nodes under [node] that no other matched node holds, in text order. */
    open fun collectChildCodeBlockNodes(node: SyntaxNode): Sequence<SyntaxNode> = sequence {
        for (child in node.children) {
            when {
                isIgnoredNode(child) -> {}
                isMatchedNode(child) -> yield(child)
                else -> yieldAll(collectChildCodeBlockNodes(child))
            }
        }
    }

    suspend fun collectCodeBlockTreeSequence(path: Path, typeOptions: BlockTypeOptions = BlockTypeOptions()): Sequence<CodeBlockTree> =
        collectCodeBlockTreeSequence(syntaxNodeProvider.parse(path), typeOptions)

    /** The block trees of [node]: the node's own when it is matched, else those inside it. */
    fun collectCodeBlockTreeSequence(node: SyntaxNode, typeOptions: BlockTypeOptions): Sequence<CodeBlockTree> =
        if (isMatchedNode(node)) treesOf(node, typeOptions).asSequence()
        else collectChildCodeBlockNodes(node).flatMap { treesOf(it, typeOptions) }

    /** All blocks of [path], each before the blocks inside it. */
    suspend fun collectCodeBlockSequence(path: Path, typeOptions: BlockTypeOptions = BlockTypeOptions()): Sequence<CodeBlock> =
        collectCodeBlockTreeSequence(path, typeOptions).flatMap { flatten(it) }

    private fun flatten(tree: CodeBlockTree): Sequence<CodeBlock> =
        sequenceOf(tree.block) + tree.children.asSequence().flatMap { flatten(it) }

    private fun treesOf(node: SyntaxNode, typeOptions: BlockTypeOptions): List<CodeBlockTree> {
        val children = collectChildCodeBlockNodes(node).flatMap { treesOf(it, typeOptions) }.toList()
        val block = extractCodeBlock(node)?.takeIf { it.codeBlockType in typeOptions.types }
        return if (block == null) children else listOf(CodeBlockTree(block, children))
    }

    /** The text of [nodes] as one element at the first one's offset, or null when there are none. */
    protected fun toCodeElement(nodes: Sequence<SyntaxNode>): CodeElement? = toCodeElement(nodes.toList())

    protected fun toCodeElement(nodes: List<SyntaxNode>): CodeElement? =
        nodes.firstOrNull()?.let { first -> CodeElement(nodes.joinToString("") { it.text }, first.startOffset) }

    @JvmName("toCodeElementOf")
    protected fun Sequence<SyntaxNode>.toCodeElement(): CodeElement? = toCodeElement(this)

    protected fun firstChildToCodeElement(node: SyntaxNode, type: IElementType): CodeElement? =
        node.findFirstChild(type)?.let { toCodeElement(listOf(it)) }

    @JvmName("firstChildToCodeElementOf")
    protected fun SyntaxNode.firstChildToCodeElement(type: IElementType): CodeElement? = firstChildToCodeElement(this, type)

    protected fun childrenToCodeElement(node: SyntaxNode, predicate: (SyntaxNode) -> Boolean): CodeElement? =
        toCodeElement(node.children.filter(predicate))

    @JvmName("childrenToCodeElementOf")
    protected fun SyntaxNode.childrenToCodeElement(predicate: (SyntaxNode) -> Boolean): CodeElement? =
        childrenToCodeElement(this, predicate)

    /** The first child of [node] of [type] (the declared name). */
    protected fun getIdentifier(node: SyntaxNode, type: IElementType): CodeElement? = firstChildToCodeElement(node, type)

    @JvmName("getIdentifierOf")
    protected fun SyntaxNode.getIdentifier(type: IElementType): CodeElement? = getIdentifier(this, type)
}
