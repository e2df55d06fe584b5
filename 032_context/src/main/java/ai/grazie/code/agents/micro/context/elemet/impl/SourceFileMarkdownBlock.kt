package ai.grazie.code.agents.micro.context.elemet.impl

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.jetbrains.code.prompt.concepts.file.prompt.file

/**
 * Function-object form lets one text file render through any markdown builder call.
 */
internal class SourceFileMarkdownBlock(
    private val file: FileSystemEntry.File
) : (MarkdownContentBuilder) -> Unit {
    override fun invoke(markdown: MarkdownContentBuilder) {
        markdown.file(file)
    }
}
