package ai.grazie.code.vcs.jvm

import ai.grazie.code.vcs.model.GitRelativePath
import java.nio.file.Path

/** A path relative to a repository root, with `/` between its names as git prints it; empty for the root. */
public data class JVMGitRelativePath(override val path: String) : GitRelativePath<Path> {
    public constructor(parent: Path, absolutePath: Path) : this(parent.relativize(absolutePath).joinToString("/"))

    override val parentDirectory: GitRelativePath<Path> get() = JVMGitRelativePath(path.substringBeforeLast('/', ""))

    override fun resolvePath(parent: Path): Path = if (path.isEmpty()) parent else parent.resolve(path)

    override fun contains(other: GitRelativePath<Path>): Boolean =
        path.isEmpty() || other.path == path || other.path.startsWith("$path/")
}
