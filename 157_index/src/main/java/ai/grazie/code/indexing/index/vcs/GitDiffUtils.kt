/*
 * Turns git diff output into sets of added, removed and modified paths, and a list of untracked
 * files into a set of paths. The diff text is split into one section per "diff --git " header.
 * Each section is sorted by its header lines, before the first "@@" hunk, into a rename, a new
 * file, a deleted file or an in-place change. Plain path strings are gathered first and turned
 * into RelativePath values only at the end.
 */
package ai.grazie.code.indexing.index.vcs

import ai.grazie.code.indexing.types.vcs.RelativePath
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

public object GitDiffUtils {
    public val logger: MPPLogger = LoggerFactory.create(this::class)
    // unified diff-like format
    public const val GIT_DIFF_PREFIX: String = "diff --git "

    /**
     * A newline is put in front so that a header at the very start of the text also matches the
     * separator. drop(1) then throws away anything before the first header, so text with no header
     * gives three empty sets.
     */
    public fun toFilesChangeSet(diffText: String): GitFilesChangeSet {
        val added = mutableSetOf<String>()
        val removed = mutableSetOf<String>()
        val modified = mutableSetOf<String>()
        ("\n" + diffText).split("\n" + GIT_DIFF_PREFIX)
            .drop(1).forEach { fileDiff ->
                val lines = fileDiff.lines()
                val filePathLine = lines.firstOrNull() ?: return@forEach
                // Expected diff header pattern:
                // a/relative/path/Name.txt b/relative/path/Name.txt
                val parts = filePathLine.trim().split(" ")
                // Headers with fewer than two space-separated tokens are skipped without a
                // warning.
                if (parts.size < 2) return@forEach
                val header = filePathLine.trim()
                val mid = header.length / 2
                // This lets paths contain spaces. For "a/x y b/x y" the length is 11 and mid is 5,
                // with a space at index 5, and both halves become "x y". Splitting on spaces alone
                // would give "x" and "y".
                val symmetric = header.length % 2 == 1 && header[mid] == ' ' &&
                    header.substring(0, mid).removePrefix("a/") == header.substring(mid + 1).removePrefix("b/")
                val pathA = if (symmetric) header.substring(0, mid).removePrefix("a/") else parts[0].removePrefix("a/")
                val pathB = if (symmetric) header.substring(mid + 1).removePrefix("b/") else parts[parts.size - 1].removePrefix("b/")
                // Only the extended header lines are searched, so text inside hunks that starts
                // with "rename" or "new file mode" is never taken as a marker.
                val headerLines = lines.takeWhile { !it.startsWith("@@") }

                // A rename records the old path as removed and the new path as added, and never as
                // modified. If "rename to" is missing, nothing is recorded.
                val renameFrom = headerLines.firstOrNull { it.startsWith("rename from") }
                if (renameFrom != null) {
                    val oldPath = renameFrom.removePrefix("rename from ").trim()
                    val renameTo = headerLines.firstOrNull { it.startsWith("rename to") }
                    if (renameTo != null) {
                        val newPath = renameTo.removePrefix("rename to ").trim()
                        removed.add(oldPath)
                        added.add(newPath)
                    }
                } else if (headerLines.any { it.startsWith("new file mode") }) {
                    added.add(pathB)
                } else if (headerLines.any { it.startsWith("deleted file mode") }) {
                    removed.add(pathA)
                } else if (pathA == pathB) {
                    modified.add(pathA)
                } else {
                    logger.warning { "Unexpected diff header: $headerLines" }
                }
            }

        return GitFilesChangeSet(
            added.map { RelativePath(it) }.toMutableSet(),
            removed.map { RelativePath(it) }.toMutableSet(),
            modified.map { RelativePath(it) }.toMutableSet(),
        )
    }

    /**
     * Each non-empty line becomes one path, untrimmed. Duplicates collapse into one entry.
     */
    public fun toUntrackedFilesChangeSet(untrackedText: String): Set<RelativePath> =
        untrackedText.lines()
            .filter { it.isNotEmpty() }
            .map { RelativePath(it) }
            .toSet()
}
