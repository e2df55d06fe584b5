package ai.grazie.code.files.tool.read

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.countRecursivelyFiles
import ai.grazie.code.files.model.filter.GlobPattern
import ai.grazie.code.files.tool.utils.FileSystemEntry

/**
 * Builds a file system entry tree for the given path based on the provided parameters.
 *
 * @param path The root path to list
 * @param fs The filesystem provider to use
 * @param maxDepth The maximum depth to traverse
 * @param unwrapSingleFolderPaths Whether to keep descending past the maximum depth while a folder has a single child
 * @param filter Optional glob pattern to filter files by name
 * @param currentDepth internal depth tracker
 * @return The entry for the path, or null if it does not exist or is filtered out
 */
suspend fun <Path : Any> listDirectory(
    path: Path,
    fs: FileSystemProvider.ReadOnly<Path>,
    maxDepth: Int,
    unwrapSingleFolderPaths: Boolean = true,
    filter: GlobPattern? = null,
    currentDepth: Int = 0
): FileSystemEntry? {
    val metadata = fs.metadata(path) ?: return null

    val absolutePathString = fs.toAbsolutePathString(path)
    return when (metadata.type) {
        FileMetadata.FileType.File -> {

            // Files past maxDepth are always dropped, so an unwrapped chain ends in a folder with
            // no content.
            if (currentDepth > maxDepth) return null
            // Skip if doesn't match the pattern
            if (filter != null && !filter.matches(fs.name(path))) {
                return null
            }

            FileSystemEntry.File(
                path = absolutePathString,
                metadata = metadata,
                size = fs.size(path),
            )
        }

        FileMetadata.FileType.Directory -> {
            val entries = fs.list(path)

            // Past maxDepth a folder survives only when unwrapping and it has at most one entry,
            // so an empty folder is still returned.
            if (currentDepth > maxDepth
                && (!unwrapSingleFolderPaths || entries.size > 1)
            ) return null

            // At or past maxDepth, children are listed only when unwrapping and the folder has
            // exactly one entry. With maxDepth 1, a depth-1 folder holding one subfolder is
            // expanded, while one holding two entries shows as empty.
            val files =
                if (currentDepth >= maxDepth && (!unwrapSingleFolderPaths || entries.size != 1))
                    emptyList()
                else
                    entries.mapNotNull {
                        listDirectory(
                            path = it,
                            fs = fs,
                            maxDepth = maxDepth,
                            unwrapSingleFolderPaths = unwrapSingleFolderPaths,
                            filter = filter,
                            currentDepth = currentDepth + 1
                        )

                    }

            // The filter applies only to files. A folder is kept even when all its children were
            // filtered out.
            FileSystemEntry.Folder(
                path = absolutePathString,
                entries = files,
                hidden = metadata.hidden,
                total = fs.countRecursivelyFiles(path),
            )
        }

    }
}
