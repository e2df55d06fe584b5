package ai.grazie.code.agents.micro.context.elemet.impl

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.jetbrains.code.prompt.concepts.file.prompt.directory

/**
 * Implements the builder function type, so a folder can go wherever a markdown block lambda is
 * expected.
 */
internal class DirectoryMarkdownBlock(
    private val directory: FileSystemEntry.Folder
) : (MarkdownContentBuilder) -> Unit {
    override fun invoke(markdown: MarkdownContentBuilder) {
        markdown.directory(directory)
    }
}
