/*
 * Precomputes visibility for a tree with a depth-first walk from a root and caches each result in
 * a map that isVisible only reads, so index must run first, and each run clears the map. A
 * directory counts as visible when its folder filter admits it and some descendant file passes the
 * file filter.
 */
package ai.grazie.code.files.projection

import ai.grazie.code.files.model.FileFilter
import ai.grazie.code.files.model.FileSystemProvider

class PrebuildProjectedFileSystemProvider<Path>(
    select: FileSystemProvider.Select<Path>,
    read: FileSystemProvider.Read<Path>,
    private val file: FileFilter<Path>,
    private val folder: FileFilter<Path>,
) : ProjectedFileSystemProvider<Path>(select, read) {
    private val graph = mutableMapOf<Path, Boolean>()

    override suspend fun isVisible(path: Path): Boolean = graph[path] == true

    suspend fun index(root: Path) {
        graph.clear()

        if (!select.exists(root)) return // If doesn't exist visibility of path is false
        if (!select.isDirectory(root)) return // If root is not a directory nothing is indexed

        buildVisibilityGraph(root)
        graph[root] = true // Path root is always visible
    }

    // Suspend DFS over FileSystemProvider::select
    private suspend fun buildVisibilityGraph(path: Path): Boolean {
        graph[path]?.let { return it }
        if (select.isDirectory(path) && folder.show(path)) {
            // Marking the directory false first means a cycle that leads back to it reads the
            // cache instead of recursing forever.
            graph[path] = false
            graph[path] = select.list(path)
                .fold(false) { b, child -> buildVisibilityGraph(child) || b }

            return graph[path]!!
        }

        if (!select.isFile(path)) return false
        val result = file.show(path)
        graph[path] = result
        return result

    }
}
