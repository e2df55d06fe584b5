/*
 * Creates GitRelativePath values either from a plain string or from a parent and an absolute path.
 */
package ai.grazie.code.indexing.vcs.model

import ai.grazie.code.vcs.model.GitRelativePath

public interface GitRelativePathFactory<Path> {
    public fun create(path: String): GitRelativePath<Path>

    public fun create(parent: Path, absolutePath: Path): GitRelativePath<Path>
}
