/*
 * Builds git diff argument lists and runs them through the inherited git helper, returning the raw
 * diff text. One overload shows a single commit's changes, and the other compares the working tree
 * or the staged index with HEAD.
 */
package ai.grazie.code.vcs.jvm

import ai.grazie.code.vcs.model.GitDiffProvider
import ai.grazie.code.vcs.model.GitRef
import java.io.File

public object JVMGitDiffProvider : JVMGitProviderBase(), GitDiffProvider<File, String> {
    override suspend fun diff(ref: GitRef<File>, paths: List<String>): String {
        val refHash = ref.commit.hash
        val args = ArrayList<String>(6 + paths.size).apply {
            add("diff")
            addAll(VcsAiGenerateCommitMessageDefaultGitArgs)
            // A range from the commit's first parent to the commit itself yields only that
            // commit's own changes.
            add("${refHash}~..${refHash}")

            if (paths.isNotEmpty()) {
                // "--" makes git read what follows as paths rather than revisions; with no paths,
                // the whole repository is diffed.
                add("--")
                addAll(paths)
            }
        }
        return git(args.toTypedArray(), ref.repositoryRoot)
    }

    override suspend fun diff(repositoryRoot: File, paths: List<String>, ignoreWhitespace: Boolean, onlyCached: Boolean): String {
        val args = ArrayList<String>(6 + paths.size).apply {
            add("diff")
            addAll(VcsAiGenerateCommitMessageDefaultGitArgs)
            if (ignoreWhitespace) add("--ignore-all-space")
            // "--cached" diffs the staged index against HEAD; HEAD diffs the working tree against
            // it, staged or not.
            add(if (onlyCached) "--cached" else "HEAD")

            if (paths.isNotEmpty()) {
                add("--")
                addAll(paths)
            }
        }
        return git(args.toTypedArray(), repositoryRoot)
    }
}
