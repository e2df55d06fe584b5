package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbLocalRelativePath
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.vcs.model.GitRelativePath
import java.io.File
import java.nio.file.Path

/**
 * Fixed forward slash, so it never follows the host platform's separator.
 */
private const val UNIX_SEPARATOR: String = "/"

/** A path relative to a local directory, with the platform's separator; equal when the paths are. */
data class EmbLocalRelativePathImpl(override val path: String) : EmbLocalRelativePath<Path> {
    constructor(parent: Path, absolutePath: Path) : this(parent.relativize(absolutePath).toString())

    override val pathSeparator: String get() = File.separator

    override val parentDirectory: EmbLocalRelativePath<Path>
        get() = EmbLocalRelativePathImpl(path.substringBeforeLast(pathSeparator, ""))

    override fun resolvePath(parent: Path): Path = parent.resolve(path)

    override fun contains(other: EmbLocalRelativePath<Path>): Boolean =
        path.isEmpty() || other.path == path || other.path.startsWith(path + pathSeparator)
}

/** A repository-relative path with `/` as separator, as git prints it; equal when the git paths are. */
data class EmbNormalizedRelativePathImpl(private val gitPath: GitRelativePath<Path>) : EmbNormalizedRelativePath<Path> {
    override val path: String get() = gitPath.path

    override val pathSeparator: String get() = UNIX_SEPARATOR

    override val parentDirectory: EmbNormalizedRelativePath<Path> get() = EmbNormalizedRelativePathImpl(gitPath.parentDirectory)

    override fun resolvePath(parent: Path): Path = gitPath.resolvePath(parent)

    override fun contains(other: EmbNormalizedRelativePath<Path>): Boolean =
        other is EmbNormalizedRelativePathImpl && other.gitPath in gitPath
}
