/*
 * Writes one markdown line with a bold label, followed by the result's optimized pattern as inline
 * code.
 */
package ai.grazie.code.files.tool.search.regex

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

private class RegexSearchToolOptimizedPatternLine(private val result: RegexSearchTool.Result) : (MarkdownContentBuilder.LineContext) -> Unit by { line ->
    line.bold("Optimized Pattern:").space().code(result.optimized)
}
