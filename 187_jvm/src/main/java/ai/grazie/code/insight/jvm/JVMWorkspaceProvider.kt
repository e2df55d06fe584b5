/*
 * Exposes a fixed set of directory roots as a workspace and decides which paths inside them are
 * excluded. Roots are matched on real paths, and exclusion combines hidden-file status, an
 * optional regex on the root-relative path, and AIFileConfigProvider checks, which are given this
 * provider.
 */
package ai.grazie.code.insight.jvm

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.code.privacy.AIFileConfigProvider
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.relativeTo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class JVMWorkspaceProvider(private val roots: Set<Path>, private val pathsToIgnore: Regex? = null) :
    WorkspaceProvider<Path> {
    private val fsSerializationProvider = JVMFileSystemProvider.Serialization
    private val fsSelectProvider = JVMFileSystemProvider.Select
    private val fsReadProvider = JVMFileSystemProvider.Read
    private val fileConfigProvider = AIFileConfigProvider(
        this,
        fsSerializationProvider,
        fsSelectProvider,
        fsReadProvider
    )

    init {
        roots.forEach {
            require(Files.isDirectory(it)) { "$it is not a directory" }
        }
    }

    override suspend fun findWorkspaceRoot(path: Path): Path? {
        // Throws NoSuchFileException for a missing path, which isExcluded turns into exclusion.
        val canonicalPath = path.toRealPath()
        return roots.firstOrNull {
            // With nested roots, the first match in the set's iteration order wins.
            canonicalPath.startsWith(it.toRealPath())
        }
    }

    override suspend fun workspaceRoots(): Flow<Path> = roots.asFlow()

    override suspend fun isExcluded(path: Path): Boolean {
        // Paths outside every root are never excluded. Entries whose target does not exist are excluded.
        val workspaceRoot = try {
            findWorkspaceRoot(path)
        } catch (e: NoSuchFileException) {
            return true
        } ?: return false
        return (Files.isHidden(path) || isIgnoredByRegex(path, workspaceRoot) || fileConfigProvider.isIgnored(path))
    }

    /**
     * Matches anywhere in the relative string, so a regex `build` ignores src/build/A.kt; a null
     * regex ignores nothing.
     */
    private fun isIgnoredByRegex(path: Path, root: Path): Boolean =
        pathsToIgnore?.containsMatchIn(path.relativeTo(root).toString()) == true
}
