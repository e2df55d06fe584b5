/*
 * Renders one file's matches as XML. Each match gets one match tag, ordered by start line, with
 * start and end attributes written as line:column.
 */
package ai.grazie.code.files.tool.search.regex

import ai.grazie.code.prompt.xml.XmlContentBuilder
import ai.jetbrains.code.prompt.text.numbered

/**
 * sortedBy is stable, so matches that start on the same line keep their input order.
 */
private class RegexSearchToolFileMatches(private val entry: RegexSearchTool.Result.File) : (XmlContentBuilder) -> Unit by { tag ->
    entry.matches
        .sortedBy { it.range.start.line }
        .forEach { match ->
            tag.tag(
                "match", linkedMapOf(
                    "start" to "${match.range.start.line}:${match.range.start.column}",
                    "end" to "${match.range.end.line}:${match.range.end.column}",
                )
            ) {
                numbered { +match.excerpt }
            }
        }
}
