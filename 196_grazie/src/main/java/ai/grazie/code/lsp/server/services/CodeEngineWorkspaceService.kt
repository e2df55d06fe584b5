package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService.Companion.resolveAsURItoFile
import java.nio.file.Path

import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.WorkspaceService

object CodeEngineWorkspaceService: WorkspaceService {
    private var workspaceFolders: List<WorkspaceFolder> = listOf()

    override fun didChangeConfiguration(params: DidChangeConfigurationParams?) {
    }

    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams?) {
    }

    /**
     * Replaces the known workspace folders
     */
    fun setWorkspaceFolders(paramWorkspaceFolders: List<WorkspaceFolder>): Unit {
        this.workspaceFolders = paramWorkspaceFolders
    }


    /**
     * Rebuilt from the current folder list on every read; folders resolving to the same file
     * collapse to one entry.
     */
    val workspaceFoldersAsSetFiles: Set<Path>
        get() = this.workspaceFolders
            .map { it.uri.resolveAsURItoFile().toPath() }
            .toSet()

    /**
     * Resolves the current file URL as a Workspace folder
     */
    fun String.resolveWorkspaceFolder(): WorkspaceFolder? {
        val f = this.resolveAsURItoFile().toPath()
        // Longest matching prefix
        return workspaceFolders.filter { f.startsWith(it.uri.resolveAsURItoFile().toPath()) }.maxByOrNull {
            val path: Path = it.uri.resolveAsURItoFile().toPath()
            // Path.startsWith compares whole name elements, so /ab is not counted as inside /a.
            val isSubpath = f.startsWith(path)
            // Folders not containing the file score -1, below any containing folder, so the
            // deepest one wins: for /a/b/c.kt with folders /a and /a/b the scores are 1 and 2 and
            // /a/b is picked. Null when no folder contains the file.
            if (!isSubpath) -1 else path.nameCount
        }
    }
}
