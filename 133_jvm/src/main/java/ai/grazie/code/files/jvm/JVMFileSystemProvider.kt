/*
 * Serves the local file system through java.nio.file for the shared file system API. All behaviour
 * sits in the sealed class Provider, and the six objects under it add nothing, so they behave the
 * same. Path conversions, parent and relativize make paths absolute and normalized first. Metadata
 * sorts out hidden entries and directories, and for files tells text from binary by checking the
 * first 1024 bytes with isFileHeadTextBased. Every method that writes a file, and move and copy,
 * first creates the missing parent directories of its target.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlin.io.path.copyToRecursively
import kotlin.io.path.deleteRecursively
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

/**
 * The local file system through `java.nio.file`. Each object serves the whole API, so any of them may be passed
 * where a part of it (select, read, write, ...) is asked for.
 */
object JVMFileSystemProvider {
    sealed class Provider : FileSystemProvider.ReadWrite<Path> {
        /**
         * Normalizing removes dot segments, so "a/../b" gives the absolute path of "b".
         */
        override fun toAbsolutePathString(path: Path): String = path.toAbsolutePath().normalize().toString()

        /**
         * The string is only normalized, not checked to be absolute, so "/x/./y" becomes "/x/y".
         */
        override fun fromAbsoluteString(path: String): Path = Path.of(path).normalize()

        override fun fromRelativeString(base: Path, path: String): Path = base.resolve(path).normalize()

        /**
         * A root such as "/" has no file name and gives "".
         */
        override fun name(path: Path): String = path.fileName?.toString() ?: ""

        /**
         * "archive.tar.gz" gives "gz", ".gitignore" gives "gitignore", and "Makefile" gives "".
         */
        override fun extension(path: Path): String = name(path).substringAfterLast('.', "")

        override suspend fun metadata(path: Path): FileMetadata? {
            if (!Files.exists(path)) return null
            // A leading dot marks a name hidden on every platform, on top of what Files.isHidden
            // reports.
            val hidden = name(path).startsWith(".") || Files.isHidden(path)
            return if (path.isDirectory()) {
                FileMetadata(FileMetadata.FileType.Directory, hidden)
            } else {
                // Only files reach this branch, so a directory never has its head read.
                val content = if (isFileHeadTextBased(path)) FileMetadata.FileContent.Text else FileMetadata.FileContent.Binary
                FileMetadata(FileMetadata.FileType.File, hidden, content)
            }
        }

        /** The entries of [directory] sorted by name; none for a file or a missing path. */
        override suspend fun list(directory: Path): List<Path> =
            if (directory.isDirectory()) directory.listDirectoryEntries().sortedBy { it.fileName.toString() } else emptyList()

        /**
         * Making the path absolute first gives a bare relative name such as "a" a parent, the
         * working directory.
         */
        override fun parent(path: Path): Path? = path.toAbsolutePath().normalize().parent

        override fun relativize(root: Path, path: Path): String? {
            val base = root.toAbsolutePath().normalize()
            val target = path.toAbsolutePath().normalize()
            // startsWith compares whole name components, so "/a/bc" is not under "/a/b". The root
            // itself gives "", and separators are always '/'.
            return if (target.startsWith(base)) base.relativize(target).invariantSeparatorsPathString else null
        }

        override suspend fun exists(path: Path): Boolean = Files.exists(path)

        override suspend fun readBytes(path: Path): ByteArray = Files.readAllBytes(path)

        override suspend fun source(path: Path): Source = Files.newInputStream(path).asSource().buffered()

        override suspend fun size(path: Path): Long = Files.size(path)

        override suspend fun create(path: Path, type: FileMetadata.FileType) {
            when (type) {
                FileMetadata.FileType.Directory -> Files.createDirectories(path)
                FileMetadata.FileType.File -> {
                    path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
                    // Files.createFile throws when the file already exists, so an existing file is
                    // left untouched instead.
                    if (!Files.exists(path)) Files.createFile(path)
                }
            }
        }

        override suspend fun writeBytes(path: Path, data: ByteArray) {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            // Files.write with no options creates the file or truncates an existing one.
            Files.write(path, data)
        }

        override suspend fun sink(path: Path, append: Boolean): Sink {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            // CREATE makes a missing file. TRUNCATE_EXISTING empties an existing one, and APPEND
            // keeps its bytes and writes after them.
            val mode = if (append) StandardOpenOption.APPEND else StandardOpenOption.TRUNCATE_EXISTING
            return Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode).asSink().buffered()
        }

        override suspend fun move(source: Path, target: Path) {
            target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            // With no copy options, Files.move throws when the target already exists.
            Files.move(source, target)
        }

        @OptIn(kotlin.io.path.ExperimentalPathApi::class)
        override suspend fun copy(source: Path, target: Path) {
            target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            // A directory is copied with everything it holds, over existing entries. Symbolic
            // links are copied as links, not followed.
            if (source.isDirectory()) source.copyToRecursively(target, followLinks = false, overwrite = true)
            else Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        }

        @OptIn(kotlin.io.path.ExperimentalPathApi::class)
        override suspend fun delete(path: Path) {
            // A missing path is not an error here.
            if (path.isDirectory()) path.deleteRecursively() else Files.deleteIfExists(path)
        }
    }

    /**
     * None of these objects overrides anything, so passing one or another changes nothing.
     */
    object Serialization : Provider()
    object Select : Provider()
    object Read : Provider()
    object Write : Provider()
    object ReadOnly : Provider()
    object ReadWrite : Provider()

    /**
     * The number of bytes isFileHeadTextBased checks.
     */
    private const val HEAD_SIZE = 1024

    /**
     * Whether the first bytes of the file look like text: UTF-8 (a character cut by the end of the head aside) and no
     * NUL byte.
     */
    fun isFileHeadTextBased(path: Path): Boolean {
        // A shorter file gives fewer bytes. An empty file gives an empty head, which decodes and
        // so counts as text.
        val head = Files.newInputStream(path).use { it.readNBytes(HEAD_SIZE) }
        // A NUL byte marks the file binary, however the rest decodes.
        if (head.any { it == 0.toByte() }) return false
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        // Up to three bytes of a character may be cut off at the end of the head.
        return (0..minOf(3, head.size)).any { cut ->
            try {
                // Example: the head ends with two bytes of a three-byte character. Cuts 0 and 1
                // fail, cut 2 decodes, so the file is text. minOf keeps the cut within a head
                // shorter than three bytes.
                decoder.reset().decode(ByteBuffer.wrap(head, 0, head.size - cut))
                true
            } catch (_: CharacterCodingException) {
                false
            }
        }
    }
}
