package ai.grazie.code.files.sandbox

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.ReadOnlyAggregated
import ai.grazie.code.files.model.ReadWriteAggregated
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.mapped.MappedFileSystem
import ai.grazie.code.files.vfs.mapped.MappedReadOnlyAggregated
import ai.grazie.code.files.vfs.mapped.MappedReadWriteAggregated
import ai.grazie.code.files.vfs.mapped.PathMapping
import ai.grazie.code.files.vfs.provider.VfsSerializationProvider
import kotlinx.io.Sink
import kotlinx.io.Source

/**
 * A utility for creating a virtual root out of an existing [FileSystemProvider].
 * Allows to isolate a segment of a file system tree and limit the application's access to only that segment.
 * The virtual filesystem will not provide access to any [VirtualPath] that
 * does not pass the provided [TraversalFilter].
 */
object FileSystemSandbox {

    /**
     * Create a [MappedFileSystem.ReadOnly] with an isolated root.
     * @param root The root to mount this file system over.
     * @param filter A [TraversalFilter] to prevent access to files outside of the permitted set.
     * @param read The wrapped read provider.
     * @param select The wrapped select provider.
     */
    fun <Path> create(
        root: Path,
        filter: TraversalFilter<VirtualPath>,
        read: FileSystemProvider.Read<Path>,
        select: FileSystemProvider.Select<Path>
    ): MappedFileSystem.ReadOnly<Path> {
        // The mapping is built over the unwrapped providers, and each sandboxed provider below
        // builds its own mapping over the same root. Every path check therefore resolves against
        // the same root.
        val mapping = MappedFileSystem.Read(root, select, read)
        return MappedReadOnlyAggregated(
            ReadOnlyAggregated(
                Select(root, filter, select),
                Read(root, filter, select, read)
            ),
            mapping as PathMapping<Path>
        )
    }

    /**
     * Create a [MappedFileSystem.ReadWrite] with an isolated root.
     * @param root The root to mount this file system over.
     * @param filter A [TraversalFilter] to prevent access to files outside of the permitted set.
     * @param read The wrapped read provider.
     * @param select The wrapped select provider.
     * @param write The wrapped write provider.
     */
    fun <Path> create(
        root: Path,
        filter: TraversalFilter<VirtualPath>,
        read: FileSystemProvider.Read<Path>,
        select: FileSystemProvider.Select<Path>,
        write: FileSystemProvider.Write<Path>,
    ): MappedFileSystem.ReadWrite<Path> {
        val mapping = MappedFileSystem.Read(root, select, read)
        return MappedReadWriteAggregated(
            ReadWriteAggregated(
                Select(root, filter, select),
                Read(root, filter, select, read),
                Write(root, filter, select, write)
            ),
            mapping as PathMapping<Path>
        )
    }

    /**
     * A read-only file system provider.
     * This provider prevents the application access to files outside the permitted set,
     * filters out all access attempts outside of bounds.
     */
    class Read<Path>(
        val root: Path,
        private val filter: TraversalFilter<VirtualPath>,
        select: FileSystemProvider.Select<Path>,
        read: FileSystemProvider.Read<Path>,
    ) : FileSystemProvider.Read<VirtualPath>,
        FileSystemProvider.Serialization<VirtualPath> by VfsSerializationProvider {

        /**
         * The filter receives this unfiltered mapped select, so the filter's own metadata lookups
         * are not routed back through the sandbox check.
         */
        private val virtualSelect = MappedFileSystem.Select(root, select)
        private val virtualRead = MappedFileSystem.Read(root, select, read)

        /**
         * Every operation checks the filter before delegating. A path the filter hides goes to
         * notPresentInSandbox instead of reaching the wrapped provider.
         */
        override suspend fun read(path: VirtualPath): ByteArray {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualRead.read(path)
        }

        override suspend fun source(path: VirtualPath): Source {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualRead.source(path)
        }

        override suspend fun size(path: VirtualPath): Long {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualRead.size(path)
        }
    }

    /**
     * A writable file system provider.
     * This provider prevents the application access to files outside the permitted set,
     * filters out all access attempts outside of bounds.
     */
    class Write<Path>(
        val root: Path,
        private val filter: TraversalFilter<VirtualPath>,
        select: FileSystemProvider.Select<Path>,
        protected val write: FileSystemProvider.Write<Path>,
    ) : FileSystemProvider.Write<VirtualPath>,
        FileSystemProvider.Serialization<VirtualPath> by VfsSerializationProvider {

        private val virtualSelect = MappedFileSystem.Select(root, select)
        private val virtualWrite = MappedFileSystem.Write(root, select, write)

        /**
         * Both the parent and the resulting child are checked. A permitted directory may still
         * contain names the filter hides.
         */
        override suspend fun create(parent: VirtualPath, name: String, type: FileMetadata.FileType) {
            if (!filter.show(parent, virtualSelect)) notPresentInSandbox(parent)
            // The child path is built with parent.resolve(name), the same way it is resolved for
            // creation, so the filter judges the exact path that will be created.
            if (!filter.show(parent.resolve(name), virtualSelect)) notPresentInSandbox(parent.resolve(name))
            virtualWrite.create(parent, name, type)
        }

        override suspend fun write(path: VirtualPath, content: ByteArray) {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            virtualWrite.write(path, content)
        }

        override suspend fun sink(path: VirtualPath, append: Boolean): Sink {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualWrite.sink(path, append)
        }

        /**
         * Source and target are both checked, so a move can neither bring a hidden file into view
         * nor push a visible file to a hidden location.
         */
        override suspend fun move(source: VirtualPath, target: VirtualPath) {
            if (!filter.show(source, virtualSelect)) notPresentInSandbox(source)
            if (!filter.show(target, virtualSelect)) notPresentInSandbox(target)
            virtualWrite.move(source, target)
        }

        /**
         * Deletion uses the same parent-and-child check as create, so a name hidden by the filter
         * cannot be removed through a visible parent.
         */
        override suspend fun delete(parent: VirtualPath, name: String) {
            if (!filter.show(parent, virtualSelect)) notPresentInSandbox(parent)
            if (!filter.show(parent.resolve(name), virtualSelect)) notPresentInSandbox(parent.resolve(name))
            virtualWrite.delete(parent, name)
        }
    }

    /**
     * A [FileSystemProvider.Select] implementation.
     * This provider prevents the application access to files outside the permitted set,
     * filters out all access attempts outside of bounds.
     */
    class Select<Path>(
        val root: Path,
        private val filter: TraversalFilter<VirtualPath>,
        val select: FileSystemProvider.Select<Path>,
    ) : FileSystemProvider.Select<VirtualPath>,
        FileSystemProvider.Serialization<VirtualPath> by VfsSerializationProvider {

        private val virtualSelect = MappedFileSystem.Select(root, select)

        override suspend fun metadata(path: VirtualPath): FileMetadata {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualSelect.metadata(path)
        }

        /**
         * Passing the filter for the directory does not make its contents visible. Each child is
         * tested again, so hidden entries are dropped from the listing rather than rejected.
         */
        override suspend fun list(path: VirtualPath): List<VirtualPath> {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualSelect.list(path).filter { filter.show(it, virtualSelect) }
        }

        override suspend fun parent(path: VirtualPath): VirtualPath? {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualSelect.parent(path)
        }

        /**
         * Only path is checked against the filter here; root is passed to the mapped select as
         * given.
         */
        override suspend fun relativize(root: VirtualPath, path: VirtualPath): String? {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualSelect.relativize(root, path)
        }

        /**
         * A path hidden by the filter goes to notPresentInSandbox instead of returning false, so
         * existence is only reported for paths the filter shows.
         */
        override suspend fun exists(path: VirtualPath): Boolean {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualSelect.exists(path)
        }
    }
}
