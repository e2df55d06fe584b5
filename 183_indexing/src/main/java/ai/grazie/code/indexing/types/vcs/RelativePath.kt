package ai.grazie.code.indexing.types.vcs

import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * Path relative to a parent directory, kept without a trailing separator.
 */
public data class RelativePath(var path: String) {
    init {
        val fs = FileSystems.getDefault().separator
        // Strips only one trailing separator.
        path = path.removeSuffix(fs)
    }

    public fun getParentDirectory(): RelativePath {
        val fs = FileSystems.getDefault().separator
        // A path with no separator gives an empty parent.
        return RelativePath(path.substringBeforeLast(fs, ""))
    }

    /**
     * Prefix test on whole path segments, so an empty path contains every path.
     */
    public fun contains(other: RelativePath) = path.isEmpty() || other.path == path ||
        other.path.startsWith(path + FileSystems.getDefault().separator)

    public fun getPath(parent: Path): Path {
        return parent.resolve(path)
    }
    public constructor(parent: Path, absolutePath: Path): this(parent.relativize(absolutePath).toString())
}
