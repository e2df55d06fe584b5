/*
 * Renders one source file as a markdown file entry under the user-provided source files section,
 * limited to a window of lines. toMarkdown checks that the path exists and is a file, reads its
 * metadata and full text, then cuts the window and builds the entry.
 */
package ai.grazie.code.agents.micro.context.element.impl

import ai.grazie.code.agents.micro.context.element.WrenchAgentContextElement
import ai.grazie.code.agents.micro.context.element.WrenchAgentContextSection
import ai.grazie.code.files.model.isFile
import ai.grazie.code.files.tool.utils.buildFileEntry
import ai.grazie.code.files.tool.utils.buildFileEntryContent
import ai.grazie.code.files.tool.utils.file
import ai.grazie.code.prompt.markdown.markdown
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.readText

class SourceFileContextElement<Path>(
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val path: Path,
    private val skipLines: Int = 0,
    private val takeLines: Int = MAX_FILE_LINES,
) : WrenchAgentContextElement {
    companion object {
        private const val MAX_FILE_LINES = 1000
    }

    override val section: WrenchAgentContextSection = UserProvidedSourceFilesContextSection

    override suspend fun toMarkdown(): String {
        // A missing path or a non-file raises IllegalArgumentException; null metadata raises
        // IllegalStateException.
        require(fs.exists(path)) { "File $path does not exist" }
        require(fs.isFile(path)) { "File $path is not a file" }
        val metadata = checkNotNull(fs.metadata(path)) { "File $path does not exist" }
        val text = fs.readText(path)

        // The whole text is read first, and the skip and take counts (defaults 0 and 1000) are
        // applied only afterwards.
        val content = text.buildFileEntryContent(skipLines, takeLines)
        val entry = fs.buildFileEntry(path, content, metadata)

        return markdown {
            file(entry)
        }
    }
}
