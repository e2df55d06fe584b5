/*
 * Decides each path's visibility by asking the given filter directly, with no precomputed state,
 * so each result follows the filter at the moment of the call.
 */
package ai.grazie.code.files.projection

import ai.grazie.code.files.model.FileFilter
import ai.grazie.code.files.model.FileSystemProvider

class PredicateProjectedFileSystemProvider<Path>(
    select: FileSystemProvider.Select<Path>,
    read: FileSystemProvider.Read<Path>,
    private val predicate: FileFilter<Path>,
) : ProjectedFileSystemProvider<Path>(select, read) {
    override suspend fun isVisible(path: Path): Boolean = predicate.show(path)
}
