/*
 * Declares a relative path that is generic in its platform path type and can be resolved against a
 * parent.
 */
package ai.grazie.code.indexing.ce.model

interface EmbGitRelativePath<Path> {
    val path: String
    val parentDirectory: EmbGitRelativePath<Path>
    fun resolvePath(parent: Path): Path
    operator fun contains(other: EmbGitRelativePath<Path>): Boolean
}
