/*
 * Adapts an in-memory VirtualFileSystem to the read-write FileSystemProvider contract over
 * VirtualPath. Path operations use the path value alone, while queries look up files and folders
 * in the shared fs and mutations are forwarded to it. Streams wrap VirtualSource and VirtualSink
 * in kotlinx.io buffers, so callers flush or close them to push data through.
 */
package ai.grazie.code.files.vfs.provider

import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.VirtualSink
import ai.grazie.code.files.vfs.VirtualSource
import ai.grazie.code.files.vfs.memory.VirtualFileSystem
import ai.grazie.code.files.vfs.memory.writeFile
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.buffered

public class VfsFileSystemProvider(private val fs: VirtualFileSystem) : FileSystemProvider.ReadWrite<VirtualPath> {
    override fun toAbsolutePathString(path: VirtualPath): String {
        return path.toString()
    }

    override fun name(path: VirtualPath): String {
        return path.name
    }

    override fun extension(path: VirtualPath): String {
        return path.extension
    }

    override fun fromAbsolutePathString(path: String): VirtualPath {
        return VirtualPath.of(path)
    }

    override fun joinPath(base: VirtualPath, vararg parts: String): VirtualPath {
        // Blank parts are skipped, so joining base /a with "b", " ", "c" resolves only "b" and
        // then "c" against /a.
        return parts.fold(base) {
            acc, part -> if (part.isBlank()) acc else acc.resolve(part)
        }
    }

    override suspend fun metadata(path: VirtualPath): FileMetadata? {
        // Both lookups run, and a file match takes precedence over a folder at the same path; a
        // path found as neither yields null rather than an exception.
        val file = fs.getFile(path)
        val folder = fs.getFolder(path)
        return if (file != null) {
            FileMetadata(
                type = FileMetadata.FileType.File,
                hidden = path.isHidden(),
                content = FileMetadata.FileContent.Text,
            )
        } else if (folder != null) {
            FileMetadata(
                fileType = FileMetadata.FileType.Directory,
                isHidden = path.isHidden(),
            )
        } else null
    }

    // Every existing file is reported as text
    override suspend fun getFileContentType(path: VirtualPath): FileMetadata.FileContentType {
        val file = fs.getFile(path)
        if (file != null) return FileMetadata.FileContentType.Text
        throw IllegalArgumentException("Path is not a file")
    }

    override suspend fun list(directory: VirtualPath): List<VirtualPath> {
        // A missing folder throws IllegalStateException through error() instead of giving an empty
        // list.
        val folder = fs.getFolder(directory) ?: error("Directory not found: $directory")
        return folder.entries.map { it.path }
    }

    override fun parent(path: VirtualPath): VirtualPath? {
        return path.parent
    }

    override fun relativize(root: VirtualPath, path: VirtualPath): String? {
        // Strips root's string and then one leading slash: root /a with path /a/b/c gives "b/c",
        // path equal to root gives an empty string, and unrelated paths give null.
        return if (path == root || path.isChildOf(root)) {
            path.toString().removePrefix(root.toString()).removePrefix("/")
        } else null
    }

    override suspend fun exists(path: VirtualPath): Boolean {
        return fs.getFile(path) != null || fs.getFolder(path) != null
    }

    override suspend fun readBytes(path: VirtualPath): ByteArray {
        val file = fs.getFile(path)
        // A missing file reads as an empty array rather than failing, and size() likewise reports
        // 0.
        return file?.bytes ?: ByteArray(0)
    }

    override suspend fun size(path: VirtualPath): Long {
        val file = fs.getFile(path)
        return file?.bytes?.size?.toLong() ?: 0L
    }

    override suspend fun create(path: VirtualPath, type: FileMetadata.FileType) {
        when (type) {
            FileMetadata.FileType.File -> {
                val entry = fs.createFile(path)
            }

            FileMetadata.FileType.Directory -> {
                val entry = fs.createFolders(path)
            }
        }
    }

    override suspend fun inputStream(path: VirtualPath): Source {
        return VirtualSource(fs, path).buffered()
    }

    override suspend fun outputStream(path: VirtualPath, append: Boolean): Sink {
        return VirtualSink(fs, path, append).buffered()
    }

    override suspend fun writeBytes(path: VirtualPath, data: ByteArray) {
        // Writes the whole array in one call through the writeFile extension, without the buffered
        // sink that outputStream uses.
        fs.writeFile(path, data)
    }

    override suspend fun move(source: VirtualPath, target: VirtualPath) {
        fs.move(source, target)
    }

    override suspend fun copy(source: VirtualPath, destination: VirtualPath) {
        fs.copy(source, destination)
    }

    override suspend fun delete(path: VirtualPath) {
        fs.delete(path)
    }
}
