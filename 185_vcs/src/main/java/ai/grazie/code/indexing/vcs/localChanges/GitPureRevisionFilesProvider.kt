package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitBatchReader
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbGitTreeEntry
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.code.indexing.vcs.ce.backport.GitProvidersUtil
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Git implementation of [GitLocalFilesProvider] that reads the tree of a fixed [revision]
 * lazily, directory by directory, instead of loading the entire tree into memory upfront.
 *
 * Directory entries are fetched on demand via LS-TREE and cached per directory.
 *
 * A [EmbGitBatchReader] is used to read file contents and sizes at the revision.
 */
class GitPureRevisionFilesProvider(
    private val projectDir: Path,
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
    private val gitProviders: EmbGitProviders<Path>,
    private val revision: String,
    /**
     * Number of directory levels to fetch per LS-TREE call.
     */
    private val lsTreeDepth: Int = 5,
) : GitLocalFilesProvider<Path> {

    // Lazy batch reader – created only when it is first needed.
    private val batchReader by lazy {
        gitProviders.createBatchReader(projectDir, revision, fileSystemProvider)
    }

    // These track pending fetches avoiding duplicate LS-TREE calls when multiple
    // coroutines request the same directory concurrently.
    private val pathMutexes = ConcurrentHashMap<String, Mutex>()

    // Cache for LS-TREE results per directory to prevent redundant fetches.
    // Key = directory path, Value = entries residing _directly_ in that directory.
    private val gitTreeCache = ConcurrentHashMap<String, List<EmbGitTreeEntry>>()
    private val gitTreeCacheKeys = ConcurrentLinkedQueue<String>()

    /**
     * Validates that the revision exists in the repository by performing a
     * lightweight LS-TREE. Returns true if valid, or false if invalid.
     */
    suspend fun validateRevision(): Boolean {
        return try {
            // A depth-1 listing of the root; any exception counts as an invalid revision.
            getGitTreeEntries("", depth = 1)
            true
        } catch (e: Exception) {
            logger.warn { "Failed to validate revision $revision: ${e.message}" }
            false
        }
    }

    override val usesGit: Boolean = true

    /**
     * Returns git tree entries residing _directly_ inside [relativePath].
     * Fetches [depth] directory levels per LS-TREE call and caches all of them.
     */
    private suspend fun getGitTreeEntries(
        relativePath: String,
        depth: Int = lsTreeDepth,
    ): List<EmbGitTreeEntry> {
        gitTreeCache[relativePath]?.let { return it }

        val pathMutex = pathMutexes.computeIfAbsent(relativePath) { Mutex() }
        pathMutex.withLock {
            // Recheck after taking the lock, because another coroutine may have filled this
            // directory while this one waited.
            gitTreeCache[relativePath]?.let { return it }

            val allEntries = gitProviders.lsTree(projectDir, revision, relativePath, depth)
            val entriesByDir = GitProvidersUtil.organizeEntriesByParentDir(allEntries)

            entriesByDir.forEach { (dir, entries) ->
                if (gitTreeCache.putIfAbsent(dir, entries) == null) {
                    gitTreeCacheKeys.offer(dir)
                }
            }
            // Keep the cache bounded, evicting the oldest directories first.
            while (gitTreeCache.size > 500) {
                // Evicts in insertion order, so directories from the earliest listings go first,
                // even if they were recently read.
                gitTreeCacheKeys.poll()?.let { gitTreeCache.remove(it) }
            }
            // Drops the mutex only if it is still this one; later callers hit the cache first, and
            // after eviction they create a fresh mutex and fetch again.
            pathMutexes.remove(relativePath, pathMutex)
            // Every directory within depth levels is cached, but only the requested one is
            // returned; without a group for it, the result is empty.
            return entriesByDir[relativePath] ?: emptyList()
        }
    }

    override suspend fun getFilesInDir(parent: Path): Set<Path> {
        val relativePath = fileSystemProvider.normalizedRelativePath(projectDir, parent).path
        return getGitTreeEntries(relativePath)
            .filter { it.type == "blob" }
            .map { entry ->
                val baseDir = projectDir.resolve(relativePath)
                baseDir.resolve(entry.path)
            }
            .toSet()
    }

    override suspend fun getDirsInDir(parent: Path): Set<Path> {
        val relativePath = fileSystemProvider.normalizedRelativePath(projectDir, parent).path
        return getGitTreeEntries(relativePath)
            .filter { it.type == "tree" || it.mode == "160000" } // include submodules
            .map { entry ->
                val baseDir = if (relativePath.isEmpty()) projectDir else projectDir.resolve(relativePath)
                baseDir.resolve(entry.path)
            }
            .toSet()
    }

    override suspend fun isSymbolicLink(path: Path): Boolean {
        val relativePath = fileSystemProvider.normalizedRelativePath(projectDir, path)

        val parentPath = relativePath.parentDirectory
        val entries = getGitTreeEntries(parentPath.path)

        val fileName = path.fileName.toString()
        val entry = entries.find { it.path == fileName }

        // Mode 120000 marks a symlink; a name missing from its parent listing yields false.
        return entry?.mode == "120000"
    }

    override suspend fun getCharsByPath(path: Path): CharSequence? {
        // Symlinks return null instead of their target text.
        if (isSymbolicLink(path)) return null
        
        val relativePath = fileSystemProvider.normalizedRelativePath(projectDir, path)

        return try {
            // Content is omitted above the threshold of 10 * 1024 * 1024 = 10,485,760 bytes, while
            // the size is still reported.
            val result = batchReader.getSizeAndContent(relativePath.path, LARGE_FILE_THRESHOLD)

            when {
                result == null -> {
                    logger.warn { "File not found: $relativePath" }
                    null
                }

                result.content == null -> {
                    logger.warn { "Skip large file: $relativePath (size: ${result.size})" }
                    null
                }

                else -> result.content
            }
        } catch (e: Exception) {
            logger.warn { "Failed to get contents of $relativePath at revision $revision: ${e.message}" }
            null
        }
    }

    override suspend fun getFileInputStream(path: Path): InputStream? {
        val content = getCharsByPath(path) ?: return null
        // The stream holds the UTF-8 encoding of the decoded text, which may differ from the
        // blob's stored bytes.
        return ByteArrayInputStream(content.toString().toByteArray(Charsets.UTF_8))
    }

    override suspend fun isLarge(path: Path): Boolean {
        val relativePath = fileSystemProvider.normalizedRelativePath(projectDir, path)
        return try {
            // Unknown size counts as not large; a failed lookup counts as large, so the file gets
            // skipped.
            val size = batchReader.getSize(relativePath.path) ?: return false
            size > LARGE_FILE_THRESHOLD
        } catch (e: Exception) {
            logger.warn { "Failed to check size of $relativePath: ${e.message}. Assuming file is large." }
            true
        }
    }

    /** Closes the underlying batch reader. */
    fun close() {
        try {
            // Reading batchReader here creates it if it was never used.
            batchReader.close()
        } catch (e: Exception) {
            logger.warn { "Error closing batch reader: ${e.message}" }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger { }
        private const val LARGE_FILE_THRESHOLD = 10 * 1024 * 1024L // 10MB
    }
}
