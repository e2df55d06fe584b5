package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitTreeEntry
import java.nio.file.Path

/**
 * Runs `git ls-tree` for a revision/path pair.
 *
 * @param directChildrenOnly `true`: immediate children of one directory,
 * `false`: recursive traversal through one directory.
 * @return the trimmed output, or `null` if it is empty.
 */
internal suspend fun EmbGitCommandBasedProviders.lsTreeRaw(
    repositoryRoot: Path,
    revision: String,
    relativePath: String,
    directChildrenOnly: Boolean,
): String? {
    // With a path, "rev:path" lists the direct children of that tree. With an empty path, the bare
    // revision lists the root.
    val output = if (directChildrenOnly) {
        git(
            "ls-tree",
            "$revision${if (relativePath.isEmpty()) "" else ":"}$relativePath" ,
            cwd = repositoryRoot,
        )
    } else {
        val args = if (relativePath.isEmpty()) {
            arrayOf("ls-tree", "-r", "-t", revision)
        } else {
            // "--" keeps a path from being parsed as a revision or an option.
            arrayOf("ls-tree", "-r", "-t", revision, "--", relativePath)
        }
        git(*args, cwd = repositoryRoot)
    }

    return output.trim().takeIf { it.isNotEmpty() }
}

/**
 * Filters recursive `git ls-tree` entries to a bounded directory-depth slice.
 *
 * Depth is measured relative to [basePath]. A value of `1..maxDepth` keeps
 * entries below the starting directory and excludes deeper recursive results.
 */
internal fun filterEntriesByDepth(
    entries: List<EmbGitTreeEntry>,
    basePath: String,
    maxDepth: Int,
): List<EmbGitTreeEntry> {
    // Example: basePath "src/main" gives 2. Entry "src/main/a/b.kt" has depth 4 - 2 = 2, and
    // "src/main" itself has 0, so it is excluded. A maxDepth below 1 keeps nothing.
    val baseDepth = if (basePath.isEmpty()) 0 else basePath.count { it == '/' } + 1
    val maxDepthRange = 1..maxDepth

    return entries.filter { entry ->
        val relativeDepth = entry.path.count { it == '/' } + 1 - baseDepth
        relativeDepth in maxDepthRange
    }
}
