package ai.grazie.code.lsp.server.features.agents.execution

import java.nio.file.Path
import java.util.UUID

/**
 * The files and directories that an agent run of the chat [chatId] has changed, each with its state before
 * the run (null paths and contents where it did not exist) and after it.
 */
class SessionDiffContext(val chatId: UUID) {
    val affectedFiles: MutableList<FileChange> = mutableListOf()
    val affectedDirectories: MutableList<DirectoryChange> = mutableListOf()
}

data class FileChange(
    val pathBefore: Path?,
    val pathAfter: Path?,
    val contentBefore: String?,
    val contentAfter: String?,
)

data class DirectoryChange(
    val type: ChangeType,
    val pathBefore: Path?,
    val pathAfter: Path?,
)

enum class ChangeType { CREATE, MOVE, DELETE }
