/*
 * Runs git commands in a repository root and returns their output trimmed, or null when it is
 * empty. The methods share no state and need no call order. Callers parse the raw text themselves,
 * except for the default-branch lookup.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.vcs.jvm.git
import java.nio.file.Path

internal object GitCommandProvider {
    /**
     * @return The URL of the remote named [remoteName], or `null` if git printed nothing
     */
    suspend fun getRemoteUrl(repositoryRoot: Path, remoteName: String): String? {
        return git("remote", "get-url", remoteName, workingDir = repositoryRoot).trim().ifEmpty { null }
    }

    /**
     * @return The output of `git ls-tree revision[:relativePath]` when [directChildrenOnly] is set,
     * otherwise of `git ls-tree -r -t revision [-- relativePath]`
     */
    suspend fun lsTree(
        repositoryRoot: Path,
        revision: String,
        relativePath: String,
        directChildrenOnly: Boolean,
    ): String? {
        val output = if (directChildrenOnly) {
            // With an empty path the argument is just the revision, so the root tree is listed;
            // otherwise `main:src` lists the direct children of src.
            val sep = if (relativePath.isEmpty()) "" else ":"
            git("ls-tree", "${revision}${sep}${relativePath}", workingDir = repositoryRoot)
        } else {
            // -r recurses into subtrees and -t still prints the tree entries themselves.
            if (relativePath.isEmpty()) {
                git("ls-tree", "-r", "-t", revision, workingDir = repositoryRoot)
            } else {
                // `--` stops relativePath from being read as a revision or option.
                git("ls-tree", "-r", "-t", revision, "--", relativePath, workingDir = repositoryRoot)
            }
        }
        return output.trim().ifEmpty { null }
    }

    /**
     * @return The output of `git ls-tree -r -t`
     */
    suspend fun lsTreeRecursive(
        repositoryRoot: Path,
        revision: String,
    ): String? {
        return git("ls-tree", "-r", "-t", revision, workingDir = repositoryRoot).trim().ifEmpty { null }
    }

    suspend fun fileSize(repositoryRoot: Path, revision: String, relativePath: String): String? {
        // Returns the blob size in bytes as unparsed text, such as `1234`.
        return git("cat-file", "-s", "$revision:$relativePath", workingDir = repositoryRoot).trim().ifEmpty { null }
    }

    suspend fun mergeBase(repositoryRoot: Path, revision1: String, revision2: String): String? {
        return git("merge-base", revision1, revision2, workingDir = repositoryRoot).trim().ifEmpty { null }
    }

    suspend fun revParse(repositoryRoot: Path, ref: String): String? {
        return git("rev-parse", "--verify", ref, workingDir = repositoryRoot).trim().ifEmpty { null }
    }

    suspend fun lsRemoteDefaultBranch(repositoryRoot: Path, remote: String): String? {
        // Output such as `ref: refs/heads/main\tHEAD` yields `refs/heads/main`. The result is null
        // when no `ref:` line appears.
        return git("ls-remote", "--symref", remote, "HEAD", workingDir = repositoryRoot).trim()
            .lineSequence().firstOrNull { it.startsWith("ref:") }
            ?.substringAfter("ref:")?.substringBefore("\t")?.trim()?.ifEmpty { null }
    }
}
