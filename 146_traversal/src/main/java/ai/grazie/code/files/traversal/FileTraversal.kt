package ai.grazie.code.files.traversal

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileMetadata.FileType
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.flow.Flow

/**
 * File traversal provider for directory traversal logic.
 * This abstracts the logic for traversing directories, allowing for different traversal strategies.
 */
public interface FileTraversal<Path> {
    /**
     * Traverses a directory with the given configuration.
     *
     * @param path The path to traverse
     * @param select The selection to use for the traversal
     * @param filter Filter to determine which files to include (defaults to all files)
     * @param maxDepth Maximum depth for traversal (null for unlimited depth)
     * @return A flow of all paths matching the filter
     */
    public suspend fun traverse(
        path: Path,
        select: FileSystemProvider.Select<Path>,
        filter: (Path, FileMetadata) -> Boolean = { _, metadata ->
            when (metadata.type) {
                // The when has no else branch, so it covers every FileType case and accepts both.
                // Adding a FileType case makes this default stop compiling until that case is
                // handled here.
                FileType.File -> true
                FileType.Directory -> true
            }
        },
        maxDepth: Int? = null,
    ): Flow<Path>

    /**
     * These filters match the filter parameter's (Path, FileMetadata) -> Boolean shape, so they
     * can be passed as function references. defaultFilter accepts the same entries as the inline
     * default above.
     */
    public companion object {
        /**
         * Default filter that includes all files.
         */
        public fun <Path> defaultFilter(path: Path, metadata: FileMetadata): Boolean = true

        /**
         * Filter that excludes directories.
         */
        public fun <Path> filesOnlyFilter(path: Path, metadata: FileMetadata): Boolean =
            metadata.type == FileType.File

        /**
         * Filter that only includes directories.
         */
        public fun <Path> directoriesOnlyFilter(path: Path, metadata: FileMetadata): Boolean =
            metadata.type == FileType.Directory
    }
}
