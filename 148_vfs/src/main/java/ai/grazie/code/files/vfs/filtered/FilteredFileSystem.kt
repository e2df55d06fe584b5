/*
 * Wraps a file system provider so that each file operation first consults a TraversalFilter. Path
 * arithmetic such as naming, joining, parents and relativizing passes straight through, since it
 * touches no files. Queries answer as if hidden paths were absent, while reads and writes call
 * check first and throw IllegalArgumentException for a hidden path before the wrapped provider is
 * used. ReadWriteImpl inherits the same check and adds the changing operations on top of it.
 */
package ai.grazie.code.files.vfs.filtered

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import kotlinx.io.Sink
import kotlinx.io.Source

/**
 * A view of a file system that shows only the paths that a [TraversalFilter] shows. A hidden path looks absent:
 * it has no metadata, does not exist and is left out of listings; reading or changing it fails.
 */
object FilteredFileSystem {
    interface ReadOnly<Path> : FileSystemProvider.ReadOnly<Path> {
        val filter: TraversalFilter<Path>
    }

    interface ReadWrite<Path> : ReadOnly<Path>, FileSystemProvider.ReadWrite<Path>

    open class ReadOnlyImpl<Path>(
        private val fs: FileSystemProvider.ReadOnly<Path>,
        override val filter: TraversalFilter<Path>,
    ) : ReadOnly<Path> {
        /**
         * Protected so ReadWriteImpl can guard its writes with the same test; the message shows
         * the path in the wrapped provider's absolute form.
         */
        protected suspend fun check(path: Path) {
            if (filter.hide(path, fs)) throw IllegalArgumentException("Path is not present in the file system: ${fs.toAbsolutePathString(path)}")
        }

        /**
         * These do no I/O and are not filtered, so a hidden path can still be built, named, joined
         * or relativized.
         */
        override fun toAbsolutePathString(path: Path): String = fs.toAbsolutePathString(path)
        override fun fromAbsoluteString(path: String): Path = fs.fromAbsoluteString(path)
        override fun fromRelativeString(base: Path, path: String): Path = fs.fromRelativeString(base, path)
        override fun joinPath(base: Path, vararg parts: String): Path = fs.joinPath(base, *parts)
        override fun name(path: Path): String = fs.name(path)
        override fun extension(path: Path): String = fs.extension(path)
        override fun parent(path: Path): Path? = fs.parent(path)
        override fun relativize(root: Path, path: Path): String? = fs.relativize(root, path)

        override suspend fun metadata(path: Path): FileMetadata? = if (filter.show(path, fs)) fs.metadata(path) else null
        override suspend fun exists(path: Path): Boolean = filter.show(path, fs) && fs.exists(path)

        /**
         * The directory itself must be visible; its entries are then filtered one by one, so a
         * visible folder may list fewer children than the wrapped provider reports.
         */
        override suspend fun list(directory: Path): List<Path> {
            check(directory)
            return fs.list(directory).filter { filter.show(it, fs) }
        }

        override suspend fun readBytes(path: Path): ByteArray {
            check(path)
            return fs.readBytes(path)
        }

        override suspend fun source(path: Path): Source {
            check(path)
            return fs.source(path)
        }

        override suspend fun size(path: Path): Long {
            check(path)
            return fs.size(path)
        }
    }

    /**
     * Keeps its own reference typed as ReadWrite, since the parent's reference is private and
     * typed as ReadOnly.
     */
    open class ReadWriteImpl<Path>(
        private val fs: FileSystemProvider.ReadWrite<Path>,
        filter: TraversalFilter<Path>,
    ) : ReadOnlyImpl<Path>(fs, filter), ReadWrite<Path> {
        override suspend fun create(path: Path, type: FileMetadata.FileType) {
            check(path)
            fs.create(path, type)
        }

        override suspend fun writeBytes(path: Path, data: ByteArray) {
            check(path)
            fs.writeBytes(path, data)
        }

        override suspend fun sink(path: Path, append: Boolean): Sink {
            check(path)
            return fs.sink(path, append)
        }

        /**
         * Both ends are checked before anything moves, so a move into or out of a hidden path
         * fails without touching either.
         */
        override suspend fun move(source: Path, target: Path) {
            check(source)
            check(target)
            fs.move(source, target)
        }

        override suspend fun copy(source: Path, target: Path) {
            check(source)
            check(target)
            fs.copy(source, target)
        }

        override suspend fun delete(path: Path) {
            check(path)
            fs.delete(path)
        }
    }
}
