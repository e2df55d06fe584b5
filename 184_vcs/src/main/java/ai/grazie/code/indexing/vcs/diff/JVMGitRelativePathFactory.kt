/*
 * Builds JVMGitRelativePath values for the GitProviders contract, from a path string or a parent
 * and absolute path.
 */
package ai.grazie.code.indexing.vcs.diff

import ai.grazie.code.indexing.vcs.model.GitRelativePathFactory
import ai.grazie.code.vcs.jvm.JVMGitRelativePath
import ai.grazie.code.vcs.model.GitRelativePath
import java.nio.file.Path

object JVMGitRelativePathFactory : GitRelativePathFactory<Path> {
    override fun create(path: String): GitRelativePath<Path> {
        return JVMGitRelativePath(path)
    }

    /**
     * Both Paths go to JVMGitRelativePath unchanged, which decides how the relative part is
     * derived.
     */
    override fun create(parent: Path, absolutePath: Path): GitRelativePath<Path> {
        return JVMGitRelativePath(parent, absolutePath)
    }
}
