package ai.grazie.code.insight.model

import kotlinx.coroutines.flow.Flow

/** Reads the syntax trees of files, whatever their node type. */
interface AstAPI<Path, AstNode> {
    /** The tree of [file], or null when it cannot be read. */
    suspend fun ast(file: Path): AstNode?

    fun findFirstChild(node: AstNode, predicate: (AstNode) -> Boolean): AstNode?

    fun textAsString(node: AstNode): String

    /** The node and all nodes under it, in text order. */
    fun descendants(node: AstNode): Flow<AstNode>
}
