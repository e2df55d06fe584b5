/*
 * Adapts java.nio paths to EmbFileSystemProvider so the chunk providers in the tests read real
 * files from a temporary directory. Directory and file checks, listing, names and reads each
 * delegate to the matching kotlin.io.path extension, and every file head is reported as text-based
 * without being read.
 */
package ai.grazie.code.indexing

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readBytes

/** The local file system, for the parts of the indexing that read files. */
object LocalFiles : EmbFileSystemProvider<Path> {
    override suspend fun isDirectory(path: Path) = path.isDirectory()
    override suspend fun isFile(path: Path) = path.isRegularFile()
    /**
     * Throws if the path is not a directory, as listDirectoryEntries does.
     */
    override suspend fun list(path: Path) = path.listDirectoryEntries()
    override suspend fun name(path: Path) = path.fileName.toString()
    override suspend fun read(path: Path) = path.readBytes()
    override suspend fun isFileHeadTextBased(path: Path) = true
    override fun localRelativePath(path: String) = error("unused")
    override fun localRelativePath(parent: Path, absolutePath: Path) = error("unused")
    override fun normalizedRelativePath(path: String) = error("unused")
    override fun normalizedRelativePath(parent: Path, absolutePath: Path) = error("unused")
}
