/*
 * Hides paths that the dot-ignore files found directly in the given roots exclude. The filter is
 * built lazily on the first hide call and then reused. When a readIgnoreFile callback is supplied,
 * the ignore file contents come from that callback rather than from the file system.
 * IgnoreFilesOverlay then presents those in-memory contents as real files to DotIgnoreFilter.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.files.model.ignore.DotIgnoreFilter
import ai.grazie.code.files.model.ignore.createTopLevelDotIgnoreFilter
import ai.grazie.code.files.model.ignore.toTraversalFilter
import ai.grazie.code.indexing.ce.model.EmbTraversalFilter
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import kotlinx.io.Buffer
import kotlinx.io.Source
import java.nio.file.Path

/**
 * Implementation of EMB custom traversal filter.
 *
 * The main purpose is dot-ignore files (e.g. `.gitignore`) support.
 */
class EmbTraversalFilterImpl(
    private val roots: Set<Path>,
    private val fileSystemProvider: FileSystemProvider.ReadOnly<Path>,
    private val readIgnoreFile: (suspend (Path) -> String?)? = null,
    private val isDirectory: suspend (Path) -> Boolean? = { null },
) : EmbTraversalFilter<Path> {
    // Stays null until the first hide call builds it.
    private var filter: TraversalFilter<Path>? = null

    /** @inheritDoc */
    override suspend fun hide(path: Path): Boolean {
        if (filter == null) {
            filter = createFilter().toTraversalFilter()
        }

        return filter!!.hide(path, this.fileSystemProvider)
    }

    /**
     * Creates a filter with the contents of dot-ignore files for
     * [roots] directories (top-level only).
     */
    private suspend fun createFilter(): DotIgnoreFilter<Path> = readIgnoreFile?.let {
        // Every root is paired with every known ignore file name, so two roots and three names
        // give six candidate paths.
        val ignoreFilenames = roots.flatMap {
            DotIgnoreFilter.ALL_DOT_IGNORE_FILE_NAMES.map { name ->
                it.resolve(name)
            }
        }

        // Candidates for which the callback returns null are dropped. The remaining strings are
        // encoded as UTF-8 bytes.
        val dotIgnoreFilesContents = ignoreFilenames.mapNotNull { path ->
            it(path)?.toByteArray()?.let { bytes ->
                path to bytes
            }
        }.toMap()

        // The filter reads through the overlay and only considers the paths whose contents were
        // actually returned.
        DotIgnoreFilter(
            IgnoreFilesOverlay(
                fileSystemProvider,
                dotIgnoreFilesContents,
                isDirectory
            ),
            dotIgnoreFilesContents.keys
        )
    } ?: createTopLevelDotIgnoreFilter(roots, fileSystemProvider)

    // Wraps the real provider so that the in-memory ignore contents can be read as files, while
    // every other call passes through to the delegate.
    private class IgnoreFilesOverlay(
        private val delegate: FileSystemProvider.ReadOnly<Path>,
        private val ignoreFiles: Map<Path, ByteArray>,
        private val isDirectory: suspend (Path) -> Boolean?,
    ) : FileSystemProvider.ReadOnly<Path> by delegate {
        override suspend fun exists(path: Path): Boolean {
            return if (path in ignoreFiles) {
                true
            } else {
                delegate.exists(path)
            }
        }

        override suspend fun inputStream(path: Path): Source {
            val bytes = ignoreFiles[path]
            return if (bytes != null) {
                // A new Buffer is created on each call, so every read starts from the first byte.
                Buffer().apply { write(bytes) }
            } else {
                delegate.inputStream(path)
            }
        }

        override suspend fun metadata(path: Path): FileMetadata? {
            // The isDirectory callback is used only when the delegate has no metadata. If the
            // callback also returns null, the result is null.
            return delegate.metadata(path) ?: isDirectory(path)?.let { isDir ->
                FileMetadata(
                    if (isDir) FileMetadata.FileType.Directory else FileMetadata.FileType.File,
                    false
                )
            }
        }
    }
}
