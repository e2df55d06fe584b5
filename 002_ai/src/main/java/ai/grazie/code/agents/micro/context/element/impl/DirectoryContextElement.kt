/*
 * Renders a directory listing, down to maxDepth levels (default 1), as markdown for the
 * user-provided directories section of an agent context.
 */
package ai.grazie.code.agents.micro.context.element.impl

import ai.grazie.code.agents.micro.context.element.WrenchAgentContextElement
import ai.grazie.code.agents.micro.context.element.WrenchAgentContextSection
import ai.grazie.code.files.tool.read.listDirectory
import ai.grazie.code.files.tool.utils.directory
import ai.koog.agents.ext.tool.file.model.FileSystemEntry
import ai.grazie.code.prompt.markdown.markdown
import ai.koog.rag.base.files.FileSystemProvider

class DirectoryContextElement<Path>(
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val path: Path,
    private val maxDepth: Int = 1,
) : WrenchAgentContextElement {
    override val section: WrenchAgentContextSection = UserProvidedDirectoriesContextSection

    override suspend fun toMarkdown(): String {
        // The cast throws ClassCastException if listDirectory returns any entry other than a
        // Folder.
        val folder = listDirectory(path, fs, maxDepth) as FileSystemEntry.Folder

        return markdown {
            directory(folder)
        }
    }
}
