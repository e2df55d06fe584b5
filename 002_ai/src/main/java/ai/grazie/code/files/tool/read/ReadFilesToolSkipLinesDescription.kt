/*
 * Supplies the one-sentence Markdown description of the skip-lines parameter, counted from the
 * file's start.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal val ReadFilesToolSkipLinesDescription: MarkdownContentBuilder.() -> Unit = {
    +"Number of lines to skip at the beginning of the file."
}
