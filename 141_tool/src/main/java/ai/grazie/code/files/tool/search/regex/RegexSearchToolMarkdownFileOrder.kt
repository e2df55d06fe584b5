/*
 * Compares two result files by path alone using compareValues, so two files with equal paths
 * compare as 0.
 */
package ai.grazie.code.files.tool.search.regex

// Orders files by their path
private class RegexSearchToolMarkdownFileOrder : Comparator<RegexSearchTool.Result.File> {
    override fun compare(a: RegexSearchTool.Result.File, b: RegexSearchTool.Result.File): Int {
        return compareValues(a.path, b.path)
    }
}
