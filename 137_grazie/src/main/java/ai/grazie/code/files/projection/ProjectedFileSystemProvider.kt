/*
 * Wraps a Select and a Read provider and hides every path that the subclass's isVisible rejects,
 * while parsing and printing pass straight through. Each query first checks its input path and, if
 * hidden, gives an empty answer (null, false, zero, an empty array, string or list); otherwise it
 * delegates. list also filters the children, so a visible directory never exposes hidden entries.
 * The non-suspend members block the calling thread while isVisible runs.
 */
package ai.grazie.code.files.projection

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.runBlocking

abstract class ProjectedFileSystemProvider<Path>(
    protected val select: FileSystemProvider.Select<Path>,
    protected val read: FileSystemProvider.Read<Path>,
) : FileSystemProvider.Select<Path>,
    FileSystemProvider.Read<Path>,
    FileSystemProvider.Serialization<Path> {
    /**
     * Path parsing and printing forward even hidden paths unchanged. The other path operations are not suspend
     * functions either, so they wait for isVisible.
     */
    override fun fromAbsoluteString(path: String): Path {
        return select.fromAbsoluteString(path)
    }

    override fun fromRelativeString(base: Path, path: String): Path {
        return select.fromRelativeString(base, path)
    }

    override fun toAbsolutePathString(path: Path): String {
        return select.toAbsolutePathString(path)
    }

    @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
    override fun toPathString(path: Path): String {
        return select.toPathString(path)
    }

    /**
     * Subclasses decide visibility; list calls this for the directory and then once for each
     * child.
     */
    protected abstract suspend fun isVisible(path: Path): Boolean

    override suspend fun metadata(path: Path): FileMetadata? {
        if (!isVisible(path)) return null
        return select.metadata(path)
    }

    override suspend fun list(path: Path): List<Path> {
        if (!isVisible(path)) return emptyList()
        // isVisible is suspend, so the filter checks each child in turn.
        return select.list(path).filter { isVisible(it) }
    }

    override fun parent(path: Path): Path? = runBlocking {
        if (!isVisible(path)) return@runBlocking null
        val parent = select.parent(path) ?: return@runBlocking null
        // A visible path's parent is still hidden unless it is visible itself, so walking upward
        // stops at the projection's edge: a visible /a/b with a hidden /a yields null.
        if (isVisible(parent)) parent else null
    }

    override fun relativize(root: Path, path: Path): String? = runBlocking {
        // Both ends must be visible; a hidden root gives null, the same answer as when select
        // cannot relativize.
        if (!isVisible(root) || !isVisible(path)) return@runBlocking null
        select.relativize(root, path)
    }

    @Deprecated("Use relativize instead", ReplaceWith("relativize(root, path)"))
    open suspend fun relative(root: Path, path: Path): String? {
        // Delegates to relativize, so the same visibility checks apply.
        return relativize(root, path)
    }

    override suspend fun exists(path: Path): Boolean {
        if (!isVisible(path)) return false
        return select.exists(path)
    }

    override suspend fun isFile(path: Path): Boolean {
        if (!isVisible(path)) return false
        return select.isFile(path)
    }

    override suspend fun isDirectory(path: Path): Boolean {
        if (!isVisible(path)) return false
        return select.isDirectory(path)
    }

    override suspend fun read(path: Path): ByteArray {
        // A hidden file reads as empty, just like a visible empty file; exists tells them apart.
        if (!isVisible(path)) return ByteArray(0)
        return read.read(path)
    }

    override suspend fun size(path: Path): Long {
        if (!isVisible(path)) return 0
        return read.size(path)
    }

    override fun name(path: Path): String = runBlocking {
        // A hidden path gets an empty name, and extension below does the same.
        if (!isVisible(path)) return@runBlocking ""
        read.name(path)
    }

    override fun extension(path: Path): String = runBlocking {
        if (!isVisible(path)) return@runBlocking ""
        read.extension(path)
    }
}
