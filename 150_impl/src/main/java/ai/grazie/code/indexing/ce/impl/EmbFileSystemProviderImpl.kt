/*
 * Implements EmbFileSystemProvider over java.nio Paths. The suspend query methods delegate to a
 * read-only FileSystemProvider, which defaults to JVMFileSystemProvider.ReadOnly. The non-suspend
 * factories wrap a string, or a parent and absolute path pair, in local or normalized
 * relative-path objects. The injected provider is the only field, so calls need no particular
 * order.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.files.model.isDirectory
import ai.grazie.code.files.model.isFile
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLocalRelativePath
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.vcs.jvm.JVMGitRelativePath
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import java.nio.file.Path

class EmbFileSystemProviderImpl(
    val fileReadProvider: FileSystemProvider.ReadOnly<Path> = JVMFileSystemProvider.ReadOnly,
) : EmbFileSystemProvider<Path> {
    override suspend fun isDirectory(path: Path): Boolean {
        return fileReadProvider.isDirectory(path)
    }

    override suspend fun isFile(path: Path): Boolean {
        return fileReadProvider.isFile(path)
    }

    override suspend fun list(path: Path): List<Path> {
        return fileReadProvider.list(path)
    }

    override suspend fun name(path: Path): String {
        return fileReadProvider.name(path)
    }

    override suspend fun read(path: Path): ByteArray {
        return fileReadProvider.readBytes(path)
    }

    /**
     * Only FileContentType.Text counts as text-based, and every other content type yields false.
     */
    override suspend fun isFileHeadTextBased(path: Path): Boolean {
        return fileReadProvider.getFileContentType(path) == FileMetadata.FileContentType.Text
    }

    override fun localRelativePath(path: String): EmbLocalRelativePath<Path> {
        return EmbLocalRelativePathImpl(path)
    }

    override fun localRelativePath(parent: Path, absolutePath: Path): EmbLocalRelativePath<Path> {
        return EmbLocalRelativePathImpl(parent, absolutePath)
    }

    /**
     * Normalized paths are first built as JVMGitRelativePath and then wrapped, whereas local paths
     * are handed straight to EmbLocalRelativePathImpl.
     */
    override fun normalizedRelativePath(path: String): EmbNormalizedRelativePath<Path> {
        return EmbNormalizedRelativePathImpl(JVMGitRelativePath(path))
    }

    /**
     * Same construction as the string overload, but from a parent and absolute path pair.
     */
    override fun normalizedRelativePath(parent: Path, absolutePath: Path): EmbNormalizedRelativePath<Path> {
        return EmbNormalizedRelativePathImpl(JVMGitRelativePath(parent, absolutePath))
    }
}
