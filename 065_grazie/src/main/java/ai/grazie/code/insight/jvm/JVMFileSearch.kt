/*
 * Streams the workspace files and directories whose path words match a query. searchFiles reduces
 * the cached workspace roots to the topmost ones and walks them depth-first through searchIn.
 * searchIn emits each entry of the requested type whose path words, read from some root's name
 * downward, contain the query words in order. The walk stops once preFilterLimit entries have been
 * visited, and the flow is cut to limit results. Roots are loaded once and shared by the traversal
 * and the matching.
 */
package ai.grazie.code.insight.jvm

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.components
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.code.insight.model.WorkspaceProvider.FileSearch
import ai.grazie.code.insight.model.WorkspaceProvider.FileSearch.Type
import ai.grazie.utils.suspendLazy
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.yield

class JVMFileSearch(
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val preFilterLimit: Int = 1000,
) : FileSearch<Path> {
    init {
        require(preFilterLimit > 0) { "preFilterLimit must be > 0" }
    }

    /**
     * Loaded on first use and reused by every later search on this instance.
     */
    private val roots = suspendLazy { workspaceProvider.workspaceRoots().toList() }

    override suspend fun searchFiles(
        pathQuery: List<String>,
        type: Type,
        limit: Int,
    ): Flow<Path> {
        // An empty query returns at once, without loading the roots.
        if (pathQuery.isEmpty()) return emptyFlow()

        return flow {
            val roots = topmostRootsOnly(roots())
            searchIn(roots, type, pathQuery, preFilterLimit)
        }.take(limit)
    }

    /**
     * Returns how many entries this call visited, so the caller can add them to its own count.
     * filesTraversed is the count already used before this call.
     */
    private suspend fun FlowCollector<Path>.searchIn(
        files: List<Path>,
        type: Type,
        pathQuery: List<String>,
        preFilterLimit: Int,
        filesTraversed: Int = 0,
    ): Int {
        yield() // yield to be cancelable

        // Guards the case where the parent's running count has already reached the limit.
        if (filesTraversed >= preFilterLimit) return 0

        var filesTraversedLocally = 0
        for (file in files) {
            filesTraversedLocally += 1
            // The entry that reaches the limit is counted but not checked: with a limit of 1000,
            // only entries 1 to 999 are tested.
            if (filesTraversed + filesTraversedLocally >= preFilterLimit) return filesTraversedLocally

            val canEmit = when (type) {
                Type.Files -> file.isRegularFile()
                Type.Directories -> file.isDirectory()
                Type.FilesAndDirectories -> true
            }

            // The path is checked against every root, not only the one being walked.
            if (canEmit && roots().any { file.matchesPathQuery(it, pathQuery) }) {
                emit(file)
            }

            // Directories are always descended, whatever the type, but excluded children are
            // skipped.
            if (file.isDirectory()) {
                filesTraversedLocally += searchIn(
                    files = JVMFileSystemProvider.Select.list(file).filter { !workspaceProvider.isExcluded(it) },
                    type = type,
                    pathQuery = pathQuery,
                    preFilterLimit = preFilterLimit,
                    filesTraversed = filesTraversed + filesTraversedLocally,
                )
            }
        }

        return filesTraversedLocally
    }


    /**
     * Drops all but the last of the root's components, so matching starts at the root's own name.
     * Query words must appear in order, each as a prefix of some later path word. Example: query
     * "src main" against path words proj, src, main, java gives true.
     */
    private suspend fun Path.matchesPathQuery(root: Path, pathQuery: List<String>): Boolean {
        val componentsLeftAfterRoot =
            (components(root, fileSystemProviderSelect, fileSystemProviderRead).size - 1).coerceAtLeast(0)

        val pathWordsInRoot = components(this, fileSystemProviderSelect, fileSystemProviderRead)
            .drop(componentsLeftAfterRoot)
            .flatMap { it.toWords() }

        val leftQueryWords = pathQuery.flatMap { it.toWords() }.toMutableList()
        // A query of only blanks gives no words, so it matches nothing.
        if (leftQueryWords.isEmpty()) return false

        for (pathWord in pathWordsInRoot) {
            if (pathWord.startsWith(leftQueryWords.first())) {
                leftQueryWords.removeFirst()
            }

            if (leftQueryWords.isNotEmpty()) continue else return true
        }

        return false
    }

    // if path1 is a parent of path2 or if path1 is some child, that has parent path2 - return the most top path, do nothing otherwise
private fun topmostRootsOnly(candidates: List<Path>): List<Path> {
    val result = mutableListOf<Path>()
    candidates.forEach { path ->
        var willAdd = true
        val resultIterator = result.iterator()
        while (resultIterator.hasNext()) {
            val resultPath = resultIterator.next()
            when {
                resultPath.startsWith(path) -> {
                    resultIterator.remove()
                }

                path.startsWith(resultPath) -> {
                    willAdd = false
                }
            }
        }

        if (willAdd) {
            result.add(path)
        }
    }

    return result
}

    /**
     * Example: "Foo.bar_baz qux" gives foo, bar, baz, qux.
     */
    private fun String.toWords(): Sequence<String> {
        return lowercase()
            .splitToSequence(" ")
            .filter { it.isNotBlank() }
            .flatMap { it.splitToSequence('.', '_') }
    }
}
