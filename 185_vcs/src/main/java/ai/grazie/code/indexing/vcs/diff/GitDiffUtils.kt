/*
 * Splits a combined git diff text into one record per file. toFileDiffList walks the lines and
 * starts a new record at each "diff --git" header. It flushes the previous record when the next
 * header arrives or the input ends.
 */
package ai.grazie.code.indexing.vcs.diff

import io.github.oshai.kotlinlogging.KotlinLogging

object GitDiffUtils {
    private val logger = KotlinLogging.logger {}

    fun toFileDiffList(diffString: String): List<GitFileDiff> {
        val gitFileDiffs = mutableListOf<GitFileDiff>()
        // Only a line that starts with the header opens a file, so a changed line that holds
        // header text stays in its file's content.
        val fileDiffRegex = """^diff --git [ab]/(.+) [ab]/(.+)""".toRegex()
        // Both names stay null until the first header. Any lines before that header are later
        // cleared and never form a record.
        var fileName1 = null as String?
        var fileName2 = null as String?
        val diffContent = StringBuilder()

        for (line in diffString.lines()) {
            // For "diff --git a/x.kt b/x.kt" the groups give "x.kt" as both the old and the new
            // name.
            val matchResult = fileDiffRegex.find(line)
            if (matchResult != null) {
                if (fileName2 != null && fileName1 != null) {
                    gitFileDiffs.add(
                        GitFileDiff(
                            oldFileName = fileName1,
                            newFileName = fileName2,
                            diffContent = diffContent.toString().trim()
                        )
                    )
                }

                fileName1 = matchResult.groupValues[1]
                fileName2 = matchResult.groupValues[2]
                diffContent.clear()
            }
            // The header line is appended after the reset, so it starts each record's content.
            diffContent.appendLine(line)
        }

        // The last file has no header after it, so it is flushed here. Empty input yields an empty
        // list.
        if (fileName2 != null && fileName1 != null) {
            gitFileDiffs.add(
                GitFileDiff(
                    oldFileName = fileName1,
                    newFileName = fileName2,
                    diffContent = diffContent.toString().trim()
                )
            )
        }

        return gitFileDiffs
    }

    data class GitFileDiff(
        val oldFileName: String,
        val newFileName: String,
        private val diffContent: String,
    )
}
