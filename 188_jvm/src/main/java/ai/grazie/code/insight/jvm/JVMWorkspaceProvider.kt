/*
 * Decides which files under a fixed set of directory roots count as excluded from the workspace.
 * Each root must be a directory when the class is built. isExcluded finds the path's root, then
 * runs the hidden-file check, the regex check and finally the dot-ignore filter, stopping at the
 * first that matches.
 */
package ai.grazie.code.insight.jvm

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.ignore.DotIgnoreFilter
import ai.grazie.code.insight.model.WorkspaceProvider
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.relativeTo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

public class JVMWorkspaceProvider(roots: Set<Path>, pathsToIgnore: Regex? = null) : WorkspaceProvider<Path> {

    private val roots: Set<Path> = roots

    private val pathsToIgnore: Regex? = pathsToIgnore

    private val fsSerializationProvider: JVMFileSystemProvider.Serialization = JVMFileSystemProvider.Serialization
    private val fsSelectProvider: JVMFileSystemProvider.Select = JVMFileSystemProvider.Select
    private val fsReadProvider: JVMFileSystemProvider.Read = JVMFileSystemProvider.Read

    private val dotIgnoreFilter: DotIgnoreFilter<Path> = DotIgnoreFilter(
        this, fsSerializationProvider, fsSelectProvider, fsReadProvider, listOf(".aiignore", ".aiexclude", ".gitignore")
    )

    /**
     * require throws IllegalArgumentException, so a single non-directory root makes construction
     * fail.
     */
    init {
        this.roots.forEach {
            require(Files.isDirectory(it)) { "$it is not a directory" }
        }
    }

    override suspend fun findWorkspaceRoot(path: Path): Path? {
        // toRealPath resolves symlinks but throws NoSuchFileException for a missing path, which
        // isExcluded catches.
        val canonicalPath = path.toRealPath()
        // With nested roots, whichever comes first in the set's iteration order is returned.
        return roots.firstOrNull { canonicalPath.startsWith(it.toRealPath()) }
    }

    override suspend fun workspaceRoots(): Flow<Path> = roots.asFlow()

    override suspend fun isExcluded(path: Path): Boolean {
        // Paths outside every workspace root, and entries whose target does not exist, are
        // treated as excluded
        val workspaceRoot = try {
            findWorkspaceRoot(path)
        } catch (e: NoSuchFileException) {
            return true
        } ?: return true
        if (Files.isHidden(path) ||
            isIgnoredByRegex(path, workspaceRoot)
        ) {
            return true
        }

        return dotIgnoreFilter.isIgnored(path)
    }

    private fun isIgnoredByRegex(path: Path, workspaceRoot: Path): Boolean {
        // containsMatchIn needs only a partial match, so "build" excludes "src/build/A.kt"
        // relative to the root.
        if (pathsToIgnore != null && pathsToIgnore.containsMatchIn(path.relativeTo(workspaceRoot).toString())) {
            return true
        }
        return false
    }
}
