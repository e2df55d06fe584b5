/*
 * Function object that renders one text-file entry into a markdown builder through its file
 * extension; SourceFileContextElement passes it to markdown.
 */
package ai.grazie.code.agents.micro.context.elemet.impl

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.utils.file

internal class SourceFileMarkdownBlock(
    private val file: FileSystemEntry.File
) : (MarkdownContentBuilder) -> Unit {
    override fun invoke(markdown: MarkdownContentBuilder) {
        markdown.file(file)
    }
}
