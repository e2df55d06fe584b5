package ai.grazie.code.activity.jvm

import ai.grazie.code.activity.model.EditorActivityProvider
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Editor activity of a run without an editor. With no [mockDataDir] nothing was opened; a mock data directory holds
 * the files taken as recently opened, the most recently modified first.
 */
class JVMEditorActivityProvider(private val mockDataDir: Path? = null) : EditorActivityProvider<Path> {
    override suspend fun recentFiles(path: Path): Flow<Path> {
        val dir = mockDataDir?.takeIf { Files.isDirectory(it) } ?: return emptyFlow()
        return dir.listDirectoryEntries()
            .filter { it.isRegularFile() && it.toAbsolutePath().normalize() != path.toAbsolutePath().normalize() }
            .sortedByDescending { it.getLastModifiedTime() }
            .asFlow()
    }
}
