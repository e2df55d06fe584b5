/*
 * Supplies the one-sentence Markdown description of the maximum-lines parameter.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal val ReadFilesToolMaxLinesDescription: MarkdownContentBuilder.() -> Unit = {
    +"Maximum number of lines to return."
}
