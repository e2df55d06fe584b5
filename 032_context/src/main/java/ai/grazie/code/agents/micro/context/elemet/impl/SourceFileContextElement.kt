/*
 * Turns one file from a read-only file system provider into a markdown string for an agent
 * context. toMarkdown checks the path, builds a text-file entry with the stored skip and top line
 * counts, and then renders it through SourceFileMarkdownBlock.
 */
package ai.grazie.code.agents.micro.context.elemet.impl

import ai.grazie.code.agents.micro.context.elemet.WrenchAgentContextElement
import ai.grazie.code.agents.micro.context.elemet.WrenchAgentContextSection
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.isFile
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.files.tool.utils.FileSystemEntry

/**
 * A context element that represents a source file.
 */
public class SourceFileContextElement<Path>(
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val path: Path,
    private val skipLines: Int = 0,
    private val topLines: Int = MAX_FILE_LINES
) : WrenchAgentContextElement {
    public companion object {
        private const val MAX_FILE_LINES: Int = 1000
    }

    override val section: WrenchAgentContextSection
        get() = UserProvidedSourceFilesContextSection

    override suspend fun toMarkdown(): String {
        // Both checks throw IllegalArgumentException before any entry is built, so a missing path
        // or a non-file fails here rather than during rendering.
        require(fs.exists(path)) { "File $path does not exist" }
        require(fs.isFile(path)) { "File $path is not a file" }

        val file = FileSystemEntry.ofTextFile(path, fs, skipLines, topLines)
        return markdown(SourceFileMarkdownBlock(file))
    }
}
