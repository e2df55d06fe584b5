/*
 * Writes one markdown line with the match's start position: a bold label, then line:column as
 * inline code, for example 12:4.
 */
package ai.grazie.code.files.tool.search.regex

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

private class RegexSearchToolMatchLocationLine(private val match: RegexSearchTool.Result.File.Match) : (MarkdownContentBuilder.LineContext) -> Unit by { line ->
    line.bold("Location:").space().code("${match.range.start.line}:${match.range.start.column}")
}
