package ai.grazie.code.indexing.types.vcs

import java.io.InputStream

/**
 * Abstraction for providing file and directory information from a local Git repository.
 *
 * The [Path] type parameter allows different implementations to use different path representations
 * (e.g., [java.nio.file.Path], [String], or custom path types) while maintaining type safety.
 *
 * ## Usage Patterns
 *
 * **Depth-first traversal:**
 * ```kotlin
 * suspend fun traverse(provider: GitLocalFilesProvider<Path>, dir: Path) {
 *     // Process files in current directory
 *     provider.getFilesInDir(dir)?.forEach { file ->
 *         // Index file
 *     }
 *
 *     // Recursively process subdirectories
 *     provider.getDirsInDir(dir)?.forEach { subdir ->
 *         traverse(provider, subdir)
 *         // Release memory after processing
 *         provider.releaseDir(subdir)
 *     }
 * }
 * ```
 *
 * **File streaming:**
 * ```kotlin
 * provider.getFileInputStream(path)?.use { stream ->
 *     // Read and process file content
 * }
 * ```
 *
 * ## Contract Details
 *
 * - Returning null means "not applicable" for file-specific methods (e.g. [isLarge], [getFileInputStream]).
 * - All provider operations are suspending for coroutine compatibility.
 */
interface GitLocalFilesProvider<Path> : AutoCloseable {
    /**
     * Indicates whether this implementation is backed by an actual Git repository.
     */
    val usesGit: Boolean

    /** Returns file [Path]s within [parent] directory, or null if directory's files are not accessible. */
    suspend fun getFilesInDir(parent: Path): Set<Path>?

    /** Returns child directory [Path]s within [parent] directory, or null if directory is not accessible. */
    suspend fun getDirsInDir(parent: Path): Set<Path>?

    /** Returns the contents of the file at [path] as a [CharSequence], or null if it cannot be read. */
    suspend fun getCharsByPath(path: Path): CharSequence?

    /** Opens an input stream for reading file content at [path], or null if it cannot be opened. */
    suspend fun getFileInputStream(path: Path): InputStream?

    /** Returns true if the file at [path] is large, or null if size cannot be determined. */
    suspend fun isLarge(path: Path): Boolean?

    /** Returns true if the file at [path] is symbolic link, or null if cannot be determined. */
    suspend fun isSymbolicLink(path: Path): Boolean?

    /** Returns Git blob identity and size of the file at [path], or null if unavailable; null by default. */
    suspend fun blobInfo(path: Path): GitBlobInfo? = null

    /** Returns true when ignore specs must be read at a revision rather than from the working tree. */
    val readsIgnoreSpecsFromRevision: Boolean get() = false

    /** Reads [path] at the revision, or null when unavailable. */
    suspend fun readIgnoreSpecAtRevision(path: Path): String? = null

    /** Returns whether [path] is a directory at the revision, or null when unavailable. */
    suspend fun isDirectoryAtRevision(path: Path): Boolean? = null

    /** Releases cached data for [path] to free memory; no-op by default. */
    fun releaseDir(path: Path) {}

    /**
     * Does nothing by default, so a provider that holds no resources need not override it, and
     * callers can still close any provider with use.
     */
    override fun close() {}
}
