/*
 * Runs git in a given repository root through the inherited git helper, returning its text output:
 * a file's contents at a revision, untracked non-ignored files, and the working-tree diff.
 */
package ai.grazie.code.indexing.index.vcs

import ai.grazie.code.vcs.jvm.JVMGitProviderBase

import java.nio.file.Path

internal object GitCommandProvider : JVMGitProviderBase() {
    suspend fun getContentsAtRevision(repositoryRoot: Path, revision: String, relativePath: String): String? =
        git("show", "$revision:$relativePath", directory = repositoryRoot)

    suspend fun getUntracked(repositoryRoot: Path): String? =
        git("ls-files", "--others", "--exclude-standard", directory = repositoryRoot)

    /**
     * Plain git diff compares the working tree with the index, so changes already staged are not
     * included.
     */
    suspend fun localChanges(repositoryRoot: Path): String? =
        git("diff", directory = repositoryRoot)
}
