/*
 * Yields the paths under a start path, lazily as the flow is collected, in breadth-first order,
 * beginning with the start path itself.
 */
package ai.grazie.code.files.model.search.structure.scan

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Walks the tree breadth-first, so nearer paths come first. */
class FilterStructureSearchProvider<Path>(private val fs: FileSystemProvider.Select<Path>) : StructureSearchProvider.Filter<Path> {
    override suspend fun search(
        filter: TraversalFilter<Path>,
        path: Path,
        traversal: TraversalFilter<Path>,
    ): Flow<StructureSearchProvider.PathMatch<Path>> = flow {
        val queue = ArrayDeque(listOf(path))
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // Emitting and descending are decided separately. A folder that filter hides is still
            // entered if traversal shows it. A folder that traversal hides is still emitted if
            // filter shows it, but it is not entered.
            if (filter.show(current, fs)) emit(StructureSearchProvider.PathMatch(current))
            if (fs.metadata(current)?.type == FileMetadata.FileType.Directory && traversal.show(current, fs)) {
                // Only folders are listed, so files never add entries to the queue.
                queue.addAll(fs.list(current))
            }
        }
    }
}
