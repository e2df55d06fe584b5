package ai.grazie.code.files.tool.search.regex

// Orders matches by the line they start on
private class RegexSearchToolMarkdownMatchOrder : Comparator<RegexSearchTool.Result.File.Match> {
    override fun compare(a: RegexSearchTool.Result.File.Match, b: RegexSearchTool.Result.File.Match): Int {
        // Columns are ignored, so matches on the same line compare equal.
        return compareValues(a.range.start.line, b.range.start.line)
    }
}
