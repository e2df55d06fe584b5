/*
 * Searches the workspace roots depth-first for files or directories whose path words match a
 * query, emitting each match into a flow. searchFiles first drops roots nested inside other roots,
 * then searchIn walks each tree, skipping excluded children and stopping once preFilterLimit
 * entries have been visited, while take(limit) caps the emitted matches. Each candidate is tested
 * by matchesPathQuery against every root.
 */
package ai.grazie.code.insight.jvm

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.components
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.suspendLazy
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.yield
import kotlin.math.max

class JVMFileSearch(
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val preFilterLimit: Int = 1000,
) : WorkspaceProvider.FileSearch<Path> {
    private val roots = suspendLazy { workspaceProvider.workspaceRoots().toList() }

    override suspend fun searchFiles(pathQuery: List<String>, type: WorkspaceProvider.FileSearch.Type, limit: Int): Flow<Path> = flow {
        searchIn(topmostRootsOnly(roots()), type, pathQuery, preFilterLimit)
    }.take(limit)

    private suspend fun FlowCollector<Path>.searchIn(
        files: List<Path>,
        type: WorkspaceProvider.FileSearch.Type,
        pathQuery: List<String>,
        preFilterLimit: Int,
        filesTraversed: Int = 0,
    ): Int {
        // Suspending to allow for cancellation
        yield()

        // Returns 0 when earlier siblings have already spent the budget, so the caller adds
        // nothing.
        if (filesTraversed >= preFilterLimit) return 0

        var filesTraversedLocally = 0
        for (file in files) {
            // The count includes the current entry before the check, so with a preFilterLimit of
            // 1000 the 1000th entry is counted but neither matched nor descended into.
            filesTraversedLocally++
            if (filesTraversed + filesTraversedLocally >= preFilterLimit) return filesTraversedLocally

            val regularFile = when (type) {
                WorkspaceProvider.FileSearch.Type.Files -> file.isRegularFile()
                WorkspaceProvider.FileSearch.Type.Directories -> file.isDirectory()
                WorkspaceProvider.FileSearch.Type.FilesAndDirectories -> true
            }
            if (regularFile && roots().any { root -> matchesPathQuery(file, root, pathQuery) }) {
                emit(file)
            }

            if (file.isDirectory()) {
                // The child call receives the running total and returns how many entries its
                // subtree visited, so one budget is shared across the whole walk.
                filesTraversedLocally += searchIn(
                    JVMFileSystemProvider.Select.list(file).filterNot { workspaceProvider.isExcluded(it) }, type, pathQuery,
                    preFilterLimit, filesTraversed + filesTraversedLocally,
                )
            }
        }

        return filesTraversedLocally
    }

    private suspend fun matchesPathQuery(file: Path, root: Path, pathQuery: List<String>): Boolean {
        val pathComponents = components(file, fileSystemProviderSelect, fileSystemProviderRead)
        val rootComponents = components(root, fileSystemProviderSelect, fileSystemProviderRead)
        // Keeps path components from the root's last component onward, so the root's own name can
        // match a query word; max guards an empty root.
        val pathWordsInRoot = pathComponents.drop(max(rootComponents.size - 1, 0)).flatMap { it.toWords() }.toList()
        val leftQueryWords = pathQuery.flatMap { it.toWords() }.toMutableList()
        // An empty or all-blank query never matches.
        if (leftQueryWords.isEmpty()) return false

        // Query words must match path words in order, as prefixes, with gaps allowed. Query
        // "ma.Fo" gives [ma, Fo], and the path words main, Foo, kt match main and then Foo, so the
        // result is true.
        for (pathWord in pathWordsInRoot) {
            val queryWord = leftQueryWords.first()
            if (pathWord.startsWith(queryWord)) {
                leftQueryWords.removeFirst()
            }
            if (leftQueryWords.isEmpty()) return true
        }

        return false
    }

    private fun topmostRootsOnly(list: List<Path>): List<Path> {
        val result = mutableListOf<Path>()

        for (path in list) {
            var addToResult = true
            val resultIterator = result.iterator()
            while (resultIterator.hasNext()) {
                val resultPath = resultIterator.next()
                when {
                    // Path.startsWith compares whole components. A stored root under the new path
                    // is removed, and an equal duplicate is replaced, leaving one copy.
                    resultPath.startsWith(path) -> resultIterator.remove()

                    // The new path lies under a kept root, so it is skipped.
                    path.startsWith(resultPath) -> addToResult = false
                }
            }

            if (addToResult) {
                result.add(path)
            }
        }

        return result
    }

    /**
     * Splits on spaces, drops blank pieces, then splits each piece on '.' and '_', so "Foo.kt"
     * gives Foo and kt.
     */
    private fun String.toWords(): Sequence<String> =
        splitToSequence(" ").filterNot(String::isBlank).flatMap { it.splitToSequence('.', '_') }
}
