/*
 * Asks git for the URL of one named remote in a repository, returning the trimmed output or null
 * when nothing is printed.
 */
package ai.grazie.code.indexing.vcs

import ai.grazie.code.vcs.jvm.JVMGitProviderBase
import java.nio.file.Path

object GitCommandProvider : JVMGitProviderBase() {
    suspend fun getRemoteUrl(repositoryRoot: Path, remoteName: String): String? {
        val args = listOf("remote", "get-url", remoteName).toTypedArray()
        return git(*args, repositoryRoot = repositoryRoot).trim().takeIf { it.isNotEmpty() }
    }
}
