package ai.grazie.code.files.vfs.mapped

import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.io.Sink
import kotlinx.io.Source

/**
 * A namespace for mapped file system implementations.
 *
 * Mapped file systems present a different (usually virtual) view of an underlying file system,
 * using a [PathMapping] to translate between the mapped view and the original paths.
 *
 * @see PathMapping
 * @see ReadOnly
 * @see ReadWrite
 */
public object MappedFileSystem {
    /**
     * A read-only file system that wraps another read-only provider and maps paths.
     *
     * Combines [FileSystemProvider.ReadOnly] from the mapped system's perspective with
     * [PathMapping] to translate between [InputPath] and [VirtualPath].
     *
     * @param InputPath the original (unmapped) path type
     */
    public interface ReadOnly<InputPath : Any> : FileSystemProvider.ReadOnly<VirtualPath>, PathMapping<InputPath, VirtualPath>

    /**
     * Read-only mapped file system implementation backed by [fs].
     *
     * Read operations are delegated to [fs] after translating paths via [PathMapping].
     * Root names and the [mappedRoot] are respected.
     */
    public class ReadOnlyImpl<InputPath : Any>(
        override val originalRoot: InputPath,
        override val mappedRoot: VirtualPath,
        public val fs: FileSystemProvider.ReadOnly<InputPath>,
    ) : PathMapping.Virtual<InputPath>(fs), ReadOnly<InputPath> {

        /**
         * Path translation runs before the call to fs, so a path outside mappedRoot throws
         * OutOfMappedFileSystemException instead of returning null.
         */
        override suspend fun readBytes(path: VirtualPath): ByteArray
            = fs.readBytes(toOriginalPath(path))

        override suspend fun inputStream(path: VirtualPath): Source
            = fs.inputStream(toOriginalPath(path))

        override suspend fun size(path: VirtualPath): Long
            = fs.size(toOriginalPath(path))

        /**
         * originalFs is the same provider as fs, handed to the Virtual constructor, so metadata
         * reads the same backing system as the other reads.
         */
        override suspend fun metadata(path: VirtualPath): FileMetadata?
            = toOriginalPath(path)?.let { originalFs.metadata(it) }

        override suspend fun getFileContentType(path: VirtualPath): FileMetadata.FileContentType
            = fs.getFileContentType(toOriginalPath(path))

        /**
         * Each child is translated back into the virtual view, and a child that toMappedPath
         * rejects makes the whole listing throw.
         */
        override suspend fun list(directory: VirtualPath): List<VirtualPath>
            = originalFs.list(toOriginalPath(directory)).mapNotNull { toMappedPath(it) }

        /**
         * The parent is found in original space and mapped back, so the parent of mappedRoot goes
         * through the same containment check as any other path.
         */
        override fun parent(path: VirtualPath): VirtualPath?
            = originalFs.parent(toOriginalPath(path))?.let { toMappedPath(it) }

        /**
         * Both arguments are translated first, and the original provider's relative string is
         * returned unchanged.
         */
        override fun relativize(root: VirtualPath, path: VirtualPath): String?
            = originalFs.relativize(toOriginalPath(root), toOriginalPath(path))

        override suspend fun exists(path: VirtualPath): Boolean
            = originalFs.exists(toOriginalPath(path))

        /**
         * Callers always get the virtual string here, never the original location.
         */
        override fun toAbsolutePathString(path: VirtualPath): String
            = path.toString()

        override fun name(path: VirtualPath): String
            = path.name

        override fun extension(path: VirtualPath): String
            = path.extension

        /**
         * Only parses the string, with no root check; the check happens when the path is later
         * passed to toOriginalPath.
         */
        override fun fromAbsolutePathString(path: String): VirtualPath
            = VirtualPath.of(path)

        /**
         * Blank parts are skipped, so joinPath(base, "", " ") returns base unchanged.
         */
        override fun joinPath(base: VirtualPath, vararg parts: String): VirtualPath =
            parts.fold(base) { acc, part ->
                if (part.isBlank()) acc else acc.resolve(part)
            }
    }

    /**
     * A read-write file system that wraps another read-write provider and maps paths.
     *
     * Combines [FileSystemProvider.ReadWrite] from the mapped system's perspective with
     * [PathMapping] to translate between [InputPath] and [VirtualPath].
     * Mutating operations are delegated to [fs] after path translation.
     *
     * @param InputPath the original (unmapped) path type
     */
    public interface ReadWrite<InputPath : Any> : FileSystemProvider.ReadWrite<VirtualPath>, PathMapping<InputPath, VirtualPath>

    /**
     * Read-write mapped file system implementation backed by [fs].
     *
     * Read operations are delegated to [fs] after translating paths via [PathMapping]
     * using a wrapped read-only view.
     */
    public class ReadWriteImpl<InputPath : Any>(
        override val originalRoot: InputPath,
        override val mappedRoot: VirtualPath,
        private val fs: FileSystemProvider.ReadWrite<InputPath>,
    ) : ReadWrite<InputPath>, ReadOnly<InputPath> by ReadOnlyImpl<InputPath>(originalRoot, mappedRoot, fs) {
        /**
         * toOriginalPath and every read come from the ReadOnlyImpl delegate, which is built over
         * the same fs and roots, so reads and writes translate paths identically.
         */
        override suspend fun create(path: VirtualPath, type: FileMetadata.FileType) =
            fs.create(toOriginalPath(path), type)

        override suspend fun writeBytes(path: VirtualPath, data: ByteArray) =
            fs.writeBytes(toOriginalPath(path), data)

        /**
         * The append flag is passed to the original provider unchanged.
         */
        override suspend fun outputStream(path: VirtualPath, append: Boolean): Sink
            = fs.outputStream(toOriginalPath(path), append)

        /**
         * Both ends are translated before fs.move is called, so a target outside mappedRoot throws
         * and nothing is moved.
         */
        override suspend fun move(source: VirtualPath, target: VirtualPath) =
            fs.move(toOriginalPath(source), toOriginalPath(target))

        override suspend fun copy(source: VirtualPath, target: VirtualPath) =
            fs.copy(toOriginalPath(source), toOriginalPath(target))

        override suspend fun delete(path: VirtualPath) =
            fs.delete(toOriginalPath(path))
    }
}
