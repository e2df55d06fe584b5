/*
 * Splits the text of a multi-file git diff into one record per file. Each line that matches a
 * "diff --git a/… b/…" header starts a new chunk, and the chunk being built is emitted when that
 * header arrives. The last chunk is emitted after the loop. Each chunk's content is the header
 * plus its body lines, trimmed.
 */
package ai.grazie.code.indexing.index.utils

object GitDiffUtils {
    private const val DIFF_REGEXP = """^diff --git [ab]/(.+) [ab]/(.+)"""

    data class GitFileDiff(val oldFileName: String, val newFileName: String, val diffContent: String)

    fun toFileDiffList(diffString: String): List<GitFileDiff> {
        val gitFileDiffs = mutableListOf<GitFileDiff>()
        val regex = DIFF_REGEXP.toRegex()
        var oldFileName: String? = null
        var newFileName: String? = null
        val currentDiffContent = StringBuilder()

        for (line in diffString.lines()) {
            val matchResult: MatchResult? = regex.find(line)

            if (matchResult != null) {
                if (newFileName != null && oldFileName != null) {
                    // A new header closes the previous file's chunk. Text before the first header
                    // is never emitted, because the buffer is cleared here.
                    gitFileDiffs.add(GitFileDiff(oldFileName, newFileName, currentDiffContent.toString().trim()))
                }
                oldFileName = matchResult.groupValues[1]
                newFileName = matchResult.groupValues[2]
                currentDiffContent.clear()
            }
            // This runs after the clear, so each chunk keeps its own header as its first line.
            currentDiffContent.appendLine(line)
        }

        /**
         * Adds the final chunk, which has no following header to close it.
         */
        if (newFileName != null && oldFileName != null) {
            gitFileDiffs.add(GitFileDiff(oldFileName, newFileName, currentDiffContent.toString().trim()))
        }

        return gitFileDiffs
    }
}
