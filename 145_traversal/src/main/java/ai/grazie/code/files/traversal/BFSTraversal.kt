/*
 * Walks a file tree breadth-first from the start path, lazily emitting each path whose metadata
 * passes the filter, with an optional depth limit.
 */
package ai.grazie.code.files.traversal

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class BFSTraversal<Path> : FileTraversal<Path> {
  override suspend fun traverse(
    path: Path,
    select: FileSystemProvider.Select<Path>,
    filter: (Path, FileMetadata) -> Boolean,
    maxDepth: Int?
  ): Flow<Path> = flow {
    val queue = ArrayDeque<Pair<Path, Int>>()
    queue.addLast(path to 0)
    while (queue.isNotEmpty()) {
      val (currentPath, depth) = queue.removeFirst()
      // The start path has depth 0, so a maxDepth of 1 yields at most the start and its direct
      // children; deeper entries are queued but skipped here.
      if (maxDepth != null && depth > maxDepth) continue
      // Paths without metadata are neither emitted nor expanded.
      val metadata = select.metadata(currentPath) ?: continue
      if (filter(currentPath, metadata)) {
        emit(currentPath)
      }
      // The filter only decides emission, so rejected directories are still descended into.
      if (metadata.type == FileMetadata.FileType.Directory) {
        select.list(currentPath).forEach { child -> queue.addLast(child to depth + 1) }
      }
    }
  }
}
