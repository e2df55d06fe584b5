/*
 * Decides whether a path under the project root is left out. When excludeSymbolicLinks is on,
 * symbolic links are rejected first. Directories are then checked by name, by workspace exclusion
 * and by the hierarchical ignore rules. Files are checked by size, by workspace exclusion and by
 * the same ignore rules. isExcluded asks the file system provider which of the two paths to take.
 */
package ai.grazie.code.indexing.index.utils

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.code.indexing.vcs.ignore.IgnoreSpecSource
import java.nio.file.Path
import kotlin.io.path.name

class ExcludedPathsValidator(
    val fileSystemProvider: EmbFileSystemProvider<Path>,
    val embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    val gitLocalFilesProvider: GitLocalFilesProvider<Path>,
    val projectRoot: Path,
    val additionalExcludedDirs: Set<String> = emptySet(),
    val excludeSymbolicLinks: Boolean = true,
) {

    /**
     * These names are excluded only when gitLocalFilesProvider.usesGit is false.
     */
    private val excludedDirsWithoutGit = setOf(
        "build",
        "out",
    )

    /**
     * These names are excluded whether or not git is used.
     */
    private val alwaysExcludedDirs = setOf(
        ".gradle",
        ".git",
    )

    private val ignoreSpecSource = IgnoreSpecSource(fileSystemProvider, gitLocalFilesProvider)

    // ignore rules for each directory are read through the ignore spec source
    private val jbContextIgnoreFilter = HierarchicalIgnoreFilter(
        projectRoot,
        readSpec = { ignoreSpecSource.read(it) }
    )

    private fun isExcludedDirByName(dir: Path): Boolean {
        // Because && binds tighter than ||, the git condition applies only to the first set, so a
        // directory named ".git" or listed in additionalExcludedDirs is excluded in every case.
        return !gitLocalFilesProvider.usesGit && dir.name in excludedDirsWithoutGit
                || dir.name in alwaysExcludedDirs
                || dir.name in additionalExcludedDirs
    }

    /**
     * Symbolic links are treated as excluded when [excludeSymbolicLinks] is set.
     */
    suspend fun isExcludedFile(file: Path): Boolean {
        // isSymbolicLink returns a nullable Boolean, and comparing it to true treats a null answer
        // as not a link.
        if (excludeSymbolicLinks && gitLocalFilesProvider.isSymbolicLink(file) == true) return true
        return isExcludedFileIgnoringLinks(file)
    }

    suspend fun isExcludedDir(dir: Path): Boolean {
        if (excludeSymbolicLinks && gitLocalFilesProvider.isSymbolicLink(dir) == true) return true
        return isExcludedDirIgnoringLinks(dir)
    }

    suspend fun isExcluded(file: Path): Boolean {
        if (excludeSymbolicLinks && gitLocalFilesProvider.isSymbolicLink(file) == true) return true
        // Anything that is not reported as a directory takes the file checks.
        return if (!fileSystemProvider.isDirectory(file)) {
            isExcludedFileIgnoringLinks(file)
        } else isExcludedDirIgnoringLinks(file)
    }


    private suspend fun isExcludedFileIgnoringLinks(file: Path): Boolean {
        return when {
            // The size check applies only to files, and a null from isLarge counts as not large.
            gitLocalFilesProvider.isLarge(file) == true -> true
            embWorkspaceProvider.isExcluded(file) -> true
            else -> jbContextIgnoreFilter.isIgnored(file, isDirectory = false)
        }
    }

    private suspend fun isExcludedDirIgnoringLinks(dir: Path): Boolean {
        return when {
            // The first matching branch wins, so the ignore filter is consulted only when neither
            // of these checks matched.
            isExcludedDirByName(dir) -> true
            embWorkspaceProvider.isExcluded(dir) -> true
            else -> jbContextIgnoreFilter.isIgnored(dir, isDirectory = true)
        }
    }

}
