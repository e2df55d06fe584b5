package ai.grazie.code.indexing.vcs.ignore

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.model.isBlankIgnoreSpec
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path

/**
 * Reads `.jbcontextignore` contents, either from the committed revision when a reader for it is
 * supplied, or from the file system otherwise.
 */
class IgnoreSpecSource(
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
    private val readCommitted: (suspend (Path) -> String?)? = null,
) {
    /**
     * Committed contents are read only when the provider reads ignore specs from the revision;
     * otherwise every read goes to disk.
     */
    constructor(
        fileSystemProvider: EmbFileSystemProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
    ) : this(
        fileSystemProvider = fileSystemProvider,
        readCommitted = gitLocalFilesProvider
            .takeIf { it.readsIgnoreSpecsFromRevision }
            ?.let { provider -> provider::readIgnoreSpecAtRevision },
    )

    /**
     * When [isRepositoryRoot] is set and committed contents are read, a blank spec on disk takes
     * precedence over the committed one.
     */
    suspend fun read(path: Path, isRepositoryRoot: Boolean = false): String? {
        val committed = readCommitted ?: return fileSystemProvider.readTextOrNull(path)
        // At the repository root, a blank spec on disk wins over the committed one; a missing or
        // nonblank disk file defers to the committed contents.
        if (isRepositoryRoot) blankSpecOnDisk(path)?.let { return it }
        return committed(path)
    }

    private suspend fun blankSpecOnDisk(path: Path): String? = try {
        fileSystemProvider.readTextOrNull(path)?.takeIf(::isBlankIgnoreSpec)
    } catch (_: UnreadableIgnoreSpecException) {
        // An unreadable disk copy is not fatal here; the committed contents decide instead.
        null
    }

    suspend fun readOrNull(path: Path): String? = try {
        read(path)
    } catch (e: UnreadableIgnoreSpecException) {
        // Unlike the root spec, an unreadable spec here is treated as absent.
        logger.warn { "Failed to read $path, ignoring it: ${e.message}" }
        null
    }

    /**
     * A missing root spec makes this and hasRepositoryPatterns both false.
     */
    suspend fun isRepositoryOptedOut(projectDir: Path): Boolean =
        readRootSpec(projectDir)?.let(::isBlankIgnoreSpec) ?: false

    suspend fun hasRepositoryPatterns(projectDir: Path): Boolean =
        readRootSpec(projectDir)?.let { !isBlankIgnoreSpec(it) } ?: false

    private suspend fun readRootSpec(projectDir: Path): String? {
        val rootSpec = projectDir.resolve(".jbcontextignore")
        return try {
            read(rootSpec, isRepositoryRoot = true)
        } catch (e: UnreadableIgnoreSpecException) {
            // An unreadable root spec yields a blank spec, so the repository counts as opted out.
            logger.warn {
                "Failed to read $rootSpec, treating the repository as excluded: ${e.message}"
            }
            ""
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
