/*
 * Decides, for each path and possibly suspending, whether traversal should hide it.
 */
package ai.grazie.code.indexing.ce.model

interface EmbTraversalFilter<in Path> {
    suspend fun hide(path: Path): Boolean
}
