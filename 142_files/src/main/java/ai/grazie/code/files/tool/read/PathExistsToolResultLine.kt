package ai.grazie.code.files.tool.read

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

/**
 * Result line stating that the path does not exist
 */
private val PathExistsToolResultLine: MarkdownContentBuilder.LineContext.() -> Unit = {
    text("Does ").bold("not").text(" exist")
}
