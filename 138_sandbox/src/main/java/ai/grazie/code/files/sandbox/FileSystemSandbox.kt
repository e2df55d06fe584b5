package ai.grazie.code.files.sandbox

import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.mapped.MappedFileSystem
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.ReadWriteAggregated
import ai.grazie.code.files.model.FileMetadata.FileContentType
import ai.grazie.code.files.model.FileMetadata.FileType
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import kotlinx.io.Sink
import kotlinx.io.Source

/**
 * This class allows to create a restricted mapped file system that can only access a specific subtree of the original file system.
 * The subtree is defined by an original root path and a traversal filter.
 * This based on the [MappedFileSystem] implementation and also maps paths relative to the original root to paths relative to the mapped root.
 * To control which paths are visible in the sandbox, a [TraversalFilter] can be applied to restrict access based on
 * the [VirtualPath].
 *
 * This class provides both read-only and read-write sandbox variants depending on the capabilities
 * of the underlying filesystem provider.
 *
 * @see MappedFileSystem
 * @see FileSystemProvider
 */
public object FileSystemSandbox {
    /**
     * Creates a read-only sandboxed filesystem view over an original file system.
     *
     * @param originalRoot Absolute root path in the original filesystem
     * @param mappedRoot The root of the mapped virtual filesystem
     * @param filter Traversal filter used to restrict visible paths
     * @param fs The original filesystem provider
     */
    public fun <Path : Any> create(
        originalRoot: Path,
        mappedRoot: VirtualPath,
        filter: TraversalFilter<VirtualPath>,
        fs: FileSystemProvider.ReadOnly<Path>,
    ): ReadOnly<Path> = ReadOnly(originalRoot, mappedRoot, filter, fs)

    /**
     * Creates a read-write sandboxed filesystem view over an original file system.
     *
     * @param originalRoot Absolute root path in the original filesystem
     * @param mappedRoot The root of the mapped virtual filesystem
     * @param filter Traversal filter used to restrict visible paths
     * @param fs The original filesystem provider
     */
    public fun <Path : Any> create(
        originalRoot: Path,
        mappedRoot: VirtualPath,
        filter: TraversalFilter<VirtualPath>,
        fs: FileSystemProvider.ReadWrite<Path>
    ): ReadWrite<Path> = ReadWrite(originalRoot, mappedRoot, filter, fs)

    /**
     * Creates a read-write sandboxed view mounted at [VirtualPath.ROOT] over [root], from the separate parts of a file
     * system.
     */
    public fun <Path : Any> create(
        root: Path,
        filter: TraversalFilter<VirtualPath>,
        read: FileSystemProvider.Read<Path>,
        select: FileSystemProvider.Select<Path>,
        write: FileSystemProvider.Write<Path>,
    ): ReadWrite<Path> = ReadWrite(root, VirtualPath.ROOT, filter, ReadWriteAggregated(select, read, write))

    /**
     * A read-only sandboxed filesystem wrapper.
     */
    @Suppress("ConstructorParameterNaming")
    public class ReadOnly<Path : Any>(
        public val root: Path,
        mappedRoot: VirtualPath,
        private val filter: TraversalFilter<VirtualPath>,
        fs: FileSystemProvider.ReadOnly<Path>,
    ) : MappedFileSystem.ReadOnly<Path> {
        // Path conversions and naming go through this instance and never consult the filter,
        // so they answer the same for hidden and visible paths.
        private val delegate = MappedFileSystem.ReadOnlyImpl(root, mappedRoot, fs)
        // Every filtered read goes through this instance, and the filter is handed it as the
        // filesystem to inspect the path with.
        private val mapped = MappedFileSystem.ReadOnlyImpl(root, mappedRoot, fs)
        override suspend fun readBytes(path: VirtualPath): ByteArray {
            // A path the filter hides goes to notPresentInSandbox before the underlying read is
            // reached.
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.readBytes(path)
        }
        override suspend fun inputStream(path: VirtualPath): Source {
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.inputStream(path)
        }

        override suspend fun size(path: VirtualPath): Long {
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.size(path)
        }
        override suspend fun metadata(path: VirtualPath): FileMetadata? {
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.metadata(path)
        }

        // The directory itself must pass the filter, and each child is then filtered again, so
        // hidden entries are left out of the result instead of being rejected.
        override suspend fun list(directory: VirtualPath): List<VirtualPath> {
            if (!filter.show(directory, mapped)) notPresentInSandbox(directory)
            return mapped.list(directory).filter { filter.show(it, mapped) }
        }
        // Pure path arithmetic with no filter check, so a visible path may yield a hidden parent.
        override fun parent(path: VirtualPath): VirtualPath? = mapped.parent(path)
        override fun relativize(root: VirtualPath, path: VirtualPath): String? = mapped.relativize(root, path)
        // A hidden path is not reported as false here; it goes to notPresentInSandbox like any
        // other access.
        override suspend fun exists(path: VirtualPath): Boolean {
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.exists(path)
        }

        // None of the conversions below apply the filter; they only translate between mapped and
        // original paths.
        override fun toAbsolutePathString(path: VirtualPath): String = delegate.toAbsolutePathString(path)
        override fun fromAbsolutePathString(path: String): VirtualPath = delegate.fromAbsolutePathString(path)
        override fun joinPath(base: VirtualPath, vararg parts: String): VirtualPath = delegate.joinPath(base, *parts)
        override fun name(path: VirtualPath): String = delegate.name(path)
        override fun extension(path: VirtualPath): String = delegate.extension(path)
        override suspend fun getFileContentType(path: VirtualPath): FileContentType {
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.getFileContentType(path)
        }
        override fun toOriginalPath(path: VirtualPath): Path = delegate.toOriginalPath(path)
        override fun toOriginalPath(path: String): Path = delegate.toOriginalPath(path)
        override fun toAbsoluteOriginalPath(path: Path): String = delegate.toAbsoluteOriginalPath(path)
        override fun toMappedPath(path: Path): VirtualPath = delegate.toMappedPath(path)
        override fun toMappedPath(path: String): VirtualPath = delegate.toMappedPath(path)
        override fun toAbsoluteMappedPath(path: VirtualPath): String = delegate.toAbsoluteMappedPath(path)


        /** Original absolute root path for the sandbox. Can be used to construct an absolute path with [toAbsoluteOriginalPath]  */
        override val originalRoot: Path get() = delegate.originalRoot

        override val mappedRoot: VirtualPath get() = delegate.mappedRoot
    }

    /**
     * A read-write sandboxed filesystem wrapper.
     */
    @Suppress("ConstructorParameterNaming")
    public class ReadWrite<Path : Any>(
        public val root: Path,
        mappedRoot: VirtualPath = VirtualPath.ROOT,
        private val filter: TraversalFilter<VirtualPath>,
        fs: FileSystemProvider.ReadWrite<Path>,
    ) : MappedFileSystem.ReadOnly<Path>, MappedFileSystem.ReadWrite<Path> {
        /**
         * Reads and path conversions go through a sandboxed ReadOnly built with the same filter,
         * so they are checked exactly as in the read-only variant.
         */
        private val delegate = ReadOnly(root, mappedRoot, filter, fs)
        /**
         * Writes use their own mapped filesystem over the same root and mapping as the read view,
         * and the filter inspects paths through it.
         */
        private val fs = MappedFileSystem.ReadWriteImpl(root, mappedRoot, fs)

        override suspend fun create(path: VirtualPath, type: FileType) {
            // The filter sees the target path even when nothing exists there yet, so it decides
            // whether new files may appear in the sandbox.
            if (!filter.show(path, fs)) notPresentInSandbox(path)
            fs.create(path, type)
        }
        override suspend fun writeBytes(path: VirtualPath, data: ByteArray) {
            if (!filter.show(path, fs)) notPresentInSandbox(path)
            fs.writeBytes(path, data)
        }
        /**
         * The check happens once, when the sink is opened; the data written later is not checked
         * again.
         */
        override suspend fun outputStream(path: VirtualPath, append: Boolean): Sink {
            if (!filter.show(path, fs)) notPresentInSandbox(path)
            return fs.outputStream(path, append)
        }
        /**
         * Both ends are checked, so neither a hidden source nor a hidden target can take part in
         * the move.
         */
        override suspend fun move(source: VirtualPath, target: VirtualPath) {
            if (!filter.show(source, fs)) notPresentInSandbox(source)
            if (!filter.show(target, fs)) notPresentInSandbox(target)
            fs.move(source, target)
        }
        /**
         * Both ends are checked, as in move, so content cannot be copied out of or into a hidden
         * path.
         */
        override suspend fun copy(source: VirtualPath, target: VirtualPath) {
            if (!filter.show(source, fs)) notPresentInSandbox(source)
            if (!filter.show(target, fs)) notPresentInSandbox(target)
            fs.copy(source, target)
        }
        override suspend fun delete(path: VirtualPath) {
            if (!filter.show(path, fs)) notPresentInSandbox(path)
            fs.delete(path)
        }

        override fun toAbsolutePathString(path: VirtualPath): String = delegate.toAbsolutePathString(path)
        override fun fromAbsolutePathString(path: String): VirtualPath = delegate.fromAbsolutePathString(path)
        override fun joinPath(base: VirtualPath, vararg parts: String): VirtualPath = delegate.joinPath(base, *parts)
        override fun name(path: VirtualPath): String = delegate.name(path)
        override fun extension(path: VirtualPath): String = delegate.extension(path)
        /**
         * Filtered by the read-only delegate, so a hidden path is rejected here too.
         */
        override suspend fun metadata(path: VirtualPath): FileMetadata? = delegate.metadata(path)
        override suspend fun getFileContentType(path: VirtualPath): FileContentType = delegate.getFileContentType(path)
        override suspend fun list(directory: VirtualPath): List<VirtualPath> = delegate.list(directory)
        override fun parent(path: VirtualPath): VirtualPath? = delegate.parent(path)
        override fun relativize(root: VirtualPath, path: VirtualPath): String? = delegate.relativize(root, path)
        override suspend fun exists(path: VirtualPath): Boolean = delegate.exists(path)
        override suspend fun readBytes(path: VirtualPath): ByteArray = delegate.readBytes(path)
        override suspend fun inputStream(path: VirtualPath): Source = delegate.inputStream(path)
        override suspend fun size(path: VirtualPath): Long = delegate.size(path)
        override fun toOriginalPath(path: VirtualPath): Path = delegate.toOriginalPath(path)
        override fun toOriginalPath(path: String): Path = delegate.toOriginalPath(path)
        override fun toAbsoluteOriginalPath(path: Path): String = delegate.toAbsoluteOriginalPath(path)
        override fun toMappedPath(path: Path): VirtualPath = delegate.toMappedPath(path)
        override fun toMappedPath(path: String): VirtualPath = delegate.toMappedPath(path)
        override fun toAbsoluteMappedPath(path: VirtualPath): String = delegate.toAbsoluteMappedPath(path)


        /** Original absolute root path for the sandbox. Can be used to construct an absolute path with [toAbsoluteOriginalPath]  */
        override val originalRoot: Path get() = delegate.originalRoot

        /**
         * Taken from the read-only delegate, which was built with the same mappedRoot, defaulting
         * to VirtualPath.ROOT when the caller gives none.
         */
        override val mappedRoot: VirtualPath get() = delegate.mappedRoot
    }
}
