package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.types.utils.FileUtils
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

internal class GitCleanRevisionFileProvider(
    val projectDir: Path,
    val fileSystemProvider: EmbFileSystemProvider<Path>,
    val documentProvider: EmbDocumentProvider<Path, *>,
) : GitLocalFilesProvider<Path> {
    /**
     * Stays false: the setter is private and nothing in this class assigns it.
     */
    override var usesGit: Boolean = false
        private set

    override suspend fun getFilesInDir(parent: Path): Set<Path> =
        fileSystemProvider.list(parent).filter { !fileSystemProvider.isDirectory(it) }.toSet()

    override suspend fun getDirsInDir(parent: Path): Set<Path> =
        fileSystemProvider.list(parent).filter { fileSystemProvider.isDirectory(it) }.toSet()

    /**
     * Returns null for files over the size limit or with unreadable attributes, so callers must
     * treat null as a skipped file.
     */
    override suspend fun getCharsByPath(path: Path): CharSequence? {
        if (path.isLarge()) {
            logger.warning { "Skip chars of large file" }
            return null
        }
        return documentProvider.charsByPath(path)
    }

    /**
     * Same size guard as getCharsByPath; the caller owns the returned stream and must close it.
     */
    override suspend fun getFileInputStream(path: Path): InputStream? {
        if (path.isLarge()) {
            logger.warning { "Attempt to read large file" }
            return null
        }
        return Files.newInputStream(path)
    }

    override suspend fun isLarge(path: Path): Boolean = path.isLarge()

    override suspend fun isSymbolicLink(path: Path): Boolean = Files.isSymbolicLink(path)

    companion object {
        // Files above 10 MiB, or whose attributes cannot be read, count as large
        fun Path.isLarge(): Boolean = try {
            (Files.readAttributes(this, BasicFileAttributes::class.java).size() > 10L * 1024 * 1024)
        }
        catch (e: Exception) {
            // Failing to read attributes counts as large, so unreadable paths are skipped rather
            // than read.
            FileUtils.logger.warn { "Failed to read attributes of $this: ${e.message}" }
            true
        }

        val logger: MPPLogger = LoggerFactory.create(this::class)
    }
}
