package ai.grazie.code.files.model

import kotlinx.io.Buffer
import kotlinx.io.Sink
import kotlinx.io.Source

/**
 * Access to a file system over some path type: path conversions ([Serialization]), queries about paths
 * ([Select]), reading ([Read]) and changes ([Write]).
 *
 * Where two names exist for one operation (`read`/`readBytes`, `source`/`inputStream`, ...), each defaults to the
 * other and an implementation overrides one of them.
 */
interface FileSystemProvider {
    interface Serialization<Path> {
        fun toAbsolutePathString(path: Path): String

        @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
        fun toPathString(path: Path): String = toAbsolutePathString(path)

        fun fromAbsoluteString(path: String): Path = fromAbsolutePathString(path)

        fun fromAbsolutePathString(path: String): Path = fromAbsoluteString(path)

        /** Resolves [path], relative to [base]. */
        fun fromRelativeString(base: Path, path: String): Path = joinPath(base, path)

        fun joinPath(base: Path, vararg parts: String): Path =
            parts.fold(base) { acc, part -> if (part.isBlank()) acc else fromRelativeString(acc, part) }

        /** The last component of [path]. */
        fun name(path: Path): String

        /** The part of the name after its last dot, or "" when it has none. */
        fun extension(path: Path): String
    }

    interface Select<Path> : Serialization<Path> {
        /** The metadata of [path], or null when nothing exists there. */
        suspend fun metadata(path: Path): FileMetadata?

        suspend fun list(directory: Path): List<Path>

        infix fun parent(path: Path): Path?

        /** The path of [path] relative to [root], "" for the root itself, or null when [path] is not under [root]. */
        fun relativize(root: Path, path: Path): String?

        suspend infix fun exists(path: Path): Boolean = metadata(path) != null

        suspend fun isFile(path: Path): Boolean = metadata(path)?.type == FileMetadata.FileType.File

        suspend fun isDirectory(path: Path): Boolean = metadata(path)?.type == FileMetadata.FileType.Directory

        suspend fun getFileContentType(path: Path): FileMetadata.FileContent =
            metadata(path)?.content ?: FileMetadata.FileContent.Inapplicable
    }

    interface Read<Path> : Serialization<Path> {
        suspend fun read(path: Path): ByteArray = readBytes(path)

        suspend fun readBytes(path: Path): ByteArray = read(path)

        suspend fun source(path: Path): Source = Buffer().apply { write(readBytes(path)) }

        suspend fun inputStream(path: Path): Source = source(path)

        suspend fun size(path: Path): Long
    }

    interface Write<Path> : Serialization<Path> {
        /** Creates a file or a directory (with its missing parents) at [path]. */
        suspend fun create(path: Path, type: FileMetadata.FileType)

        suspend fun create(parent: Path, name: String, type: FileMetadata.FileType): Unit = create(joinPath(parent, name), type)

        suspend fun write(path: Path, content: ByteArray): Unit = writeBytes(path, content)

        suspend fun writeBytes(path: Path, data: ByteArray): Unit = write(path, data)

        suspend fun sink(path: Path, append: Boolean = false): Sink = outputStream(path, append)

        suspend fun outputStream(path: Path, append: Boolean = false): Sink = sink(path, append)

        suspend fun move(source: Path, target: Path)

        suspend fun copy(source: Path, target: Path)

        /** Deletes [path], a directory with all it holds. */
        suspend fun delete(path: Path)

        suspend fun delete(parent: Path, name: String): Unit = delete(joinPath(parent, name))
    }

    interface ReadOnly<Path> : Select<Path>, Read<Path>

    interface ReadWrite<Path> : ReadOnly<Path>, Write<Path>
}
