/*
 * A relative path in local form that exposes its parent directory and tests containment of
 * another.
 */
package ai.grazie.code.indexing.ce.model

interface EmbLocalRelativePath<out Path> : EmbRelativePath<Path> {
    val parentDirectory: EmbLocalRelativePath<Path>

    fun contains(other: EmbLocalRelativePath<@UnsafeVariance Path>): Boolean
}
