/*
 * Function object that holds one folder entry and, when invoked on a markdown builder, renders
 * that folder through the builder's directory extension.
 */
package ai.grazie.code.agents.micro.context.elemet.impl

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.utils.directory

internal class DirectoryMarkdownBlock(
    private val directory: FileSystemEntry.Folder
) : (MarkdownContentBuilder) -> Unit {
    override fun invoke(markdown: MarkdownContentBuilder) {
        markdown.directory(directory)
    }
}
