package ai.grazie.code.vcs.model

/**
 * A path relative to the root of a git repository, as git prints it.
 */
interface GitRelativePath<Path> {
    val path: String
    val parentDirectory: GitRelativePath<Path>

    fun resolvePath(parent: Path): Path

    operator fun contains(other: GitRelativePath<Path>): Boolean
}
