/*
 * Joins separate providers into one file system by pure delegation. ReadOnlyAggregated sends
 * conversions and queries to select and reads to read. ReadWriteAggregated adds write for changes.
 * Nothing is cached or checked in between, so each call behaves exactly as the part it goes to.
 */
package ai.grazie.code.files.model

import kotlinx.io.Sink
import kotlinx.io.Source

/** One read-only file system made of a separate [select] and [read]; path conversions go through [select]. */
open class ReadOnlyAggregated<Path>(
    private val select: FileSystemProvider.Select<Path>,
    private val read: FileSystemProvider.Read<Path>,
) : FileSystemProvider.ReadOnly<Path> {
    override fun toAbsolutePathString(path: Path): String = select.toAbsolutePathString(path)
    override fun fromAbsoluteString(path: String): Path = select.fromAbsoluteString(path)
    override fun fromRelativeString(base: Path, path: String): Path = select.fromRelativeString(base, path)
    /**
     * Delegated as well, so joining always follows select, whether it overrides joinPath or keeps
     * the default fold.
     */
    override fun joinPath(base: Path, vararg parts: String): Path = select.joinPath(base, *parts)
    override fun name(path: Path): String = select.name(path)
    override fun extension(path: Path): String = select.extension(path)

    override suspend fun metadata(path: Path): FileMetadata? = select.metadata(path)
    override suspend fun list(directory: Path): List<Path> = select.list(directory)
    override fun parent(path: Path): Path? = select.parent(path)
    override fun relativize(root: Path, path: Path): String? = select.relativize(root, path)
    override suspend fun exists(path: Path): Boolean = select.exists(path)
    /**
     * isFile, isDirectory and getFileContentType go to select directly, so overrides in select
     * apply instead of the metadata-based defaults.
     */
    override suspend fun isFile(path: Path): Boolean = select.isFile(path)
    override suspend fun isDirectory(path: Path): Boolean = select.isDirectory(path)
    override suspend fun getFileContentType(path: Path): FileMetadata.FileContent = select.getFileContentType(path)

    /**
     * readBytes and inputStream are not overridden, so their defaults come back through these
     * methods to read.read and read.source.
     */
    override suspend fun read(path: Path): ByteArray = read.read(path)
    override suspend fun source(path: Path): Source = read.source(path)
    override suspend fun size(path: Path): Long = read.size(path)
}

/** One read-write file system made of a separate [select], [read] and [write]. */
open class ReadWriteAggregated<Path>(
    select: FileSystemProvider.Select<Path>,
    read: FileSystemProvider.Read<Path>,
    private val write: FileSystemProvider.Write<Path>,
) : ReadOnlyAggregated<Path>(select, read), FileSystemProvider.ReadWrite<Path> {
    /**
     * The writeBytes and outputStream defaults call write and sink here, so they also end up in
     * the write part.
     */
    override suspend fun create(path: Path, type: FileMetadata.FileType) = write.create(path, type)
    /**
     * The name is joined by write's own joinPath, not select's, because write's default create
     * builds the path itself.
     */
    override suspend fun create(parent: Path, name: String, type: FileMetadata.FileType) = write.create(parent, name, type)
    override suspend fun write(path: Path, content: ByteArray) = write.write(path, content)
    override suspend fun sink(path: Path, append: Boolean): Sink = write.sink(path, append)
    override suspend fun move(source: Path, target: Path) = write.move(source, target)
    override suspend fun copy(source: Path, target: Path) = write.copy(source, target)
    override suspend fun delete(path: Path) = write.delete(path)
    /**
     * Like create with a name, the path is joined by write's joinPath.
     */
    override suspend fun delete(parent: Path, name: String) = write.delete(parent, name)
}
