/*
 * A sealed base for relative paths: it holds the path text and separator, and resolves itself
 * against a parent path.
 */
package ai.grazie.code.indexing.ce.model

sealed interface EmbRelativePath<out Path> {
    val path: String
    val pathSeparator: String

    fun resolvePath(parent: @UnsafeVariance Path): Path
}
