/*
 * A relative path in normalized form that exposes its parent directory and tests containment of
 * other normalized paths.
 */
package ai.grazie.code.indexing.ce.model

interface EmbNormalizedRelativePath<out Path> : EmbRelativePath<Path> {
    val parentDirectory: EmbNormalizedRelativePath<Path>

    fun contains(other: EmbNormalizedRelativePath<@UnsafeVariance Path>): Boolean
}
