/*
 * Walks the workspace roots depth-first and streams files or directories whose path words match
 * the query words as prefixes, in order. `searchFiles` first drops any root nested inside another
 * root. It then combines the caller's filter with `globalFilter` and stops the flow after `limit`
 * results. `searchIn` recurses through `select.list`, carrying one count of visible entries across
 * the whole walk, and stops once that count reaches `preFilterLimit`.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.FileFilter
import ai.grazie.code.files.model.FileSearchProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.and
import ai.grazie.code.files.model.components
import ai.grazie.code.insight.model.WorkspaceProvider
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take

class JVMFileSearchProvider(
    private val select: FileSystemProvider.Select<Path>,
    private val read: FileSystemProvider.Read<Path>,
    private val roots: List<Path>,
    private val preFilterLimit: Int = 1000,
    private val globalFilter: FileFilter<Path> = FileFilter { true },
) : FileSearchProvider<Path> {
    init {
        // With zero or a negative value, `searchIn` would return before looking at any entry.
        require(preFilterLimit > 0) { "preFilterLimit must be > 0" }
    }

    companion object {
        /**
         * @param preFilterLimit Amount of file tree items to traverse before stopping.
         * The file tree is traversed depth-first.
         */
        operator fun invoke(
            select: FileSystemProvider.Select<Path>,
            read: FileSystemProvider.Read<Path>,
            workspaceProvider: WorkspaceProvider<Path>,
            preFilterLimit: Int = 1000,
        ): JVMFileSearchProvider = runBlocking {
            JVMFileSearchProvider(
                select = select,
                read = read,
                roots = workspaceProvider.workspaceRoots,
                preFilterLimit = preFilterLimit,
            )
        }
    }

    override suspend fun searchFiles(
        query: List<String>,
        type: FileSearchProvider.Type,
        limit: Int,
        filter: FileFilter<Path>,
    ): Flow<Path> {
        // An empty query could never match, because `matchesPathQuery` returns false when it has
        // no query words.
        if (query.isEmpty()) return emptyFlow()
        // `take(limit)` cancels the flow after `limit` emissions, which also ends the traversal
        // early.
        return flow {
            searchIn(
                files = roots.topmostRootsOnly(),
                type = type,
                pathQuery = query,
                preFilterLimit = preFilterLimit,
                filter = filter and globalFilter
            )
        }.take(limit)
    }

    private suspend fun FlowCollector<Path>.searchIn(
        files: List<Path>,
        type: FileSearchProvider.Type,
        pathQuery: List<String>,
        preFilterLimit: Int,
        filter: FileFilter<Path>,
        filesTraversed: Int = 0,
    ): Int {
        // Suspends at every directory level, so cancellation from `take` or the caller can stop a
        // deep walk.
        yield()
        if (filesTraversed >= preFilterLimit) return 0
        var filesTraversedLocally = 0
        for (file in files) {
            // Hidden entries are skipped before counting, so they use none of the `preFilterLimit`
            // budget.
            if (filter.hide(file)) continue
            // The entry is counted before the limit check, so the entry that reaches the limit is
            // neither emitted nor descended into. With a limit of 1, nothing is emitted.
            filesTraversedLocally++
            if (filesTraversed + filesTraversedLocally >= preFilterLimit) return filesTraversedLocally

            // The path may match relative to any root, not only the root it was found under.
            if (
                when (type) {
                    FileSearchProvider.Type.Files -> file.isRegularFile()
                    FileSearchProvider.Type.Directories -> file.isDirectory()
                    FileSearchProvider.Type.FilesAndDirectories -> true
                } && roots.any { root -> file.matchesPathQuery(root, pathQuery) }
            ) emit(file)
            if (file.isDirectory()) {
                // Children are pre-filtered with `show`. The subtree's count is added to this one,
                // so later siblings see only the budget that remains.
                filesTraversedLocally += searchIn(
                    files = select.list(file).filter { filter.show(it) },
                    type = type,
                    pathQuery = pathQuery,
                    preFilterLimit = preFilterLimit,
                    filter = filter,
                    filesTraversed = filesTraversed + filesTraversedLocally,
                )
            }
        }
        return filesTraversedLocally
    }

    private suspend fun Path.matchesPathQuery(root: Path, pathQuery: List<String>): Boolean {
        // Drops all of the root's components except its last, so the root's own name can match the
        // first query words.
        val pathWordsInRoot = components(select, read).drop((root.components(select, read).size - 1).coerceAtLeast(0))
            .flatMap { component -> component.toWords() }
        val leftQueryWords = pathQuery.flatMap { word -> word.toWords() }.toMutableList()
        if (leftQueryWords.isEmpty()) return false
        // Each path word can consume at most the next query word, and only as a prefix. So "src
        // main" matches `…/src/main/A.kt`, but "main src" does not.
        pathWordsInRoot.forEach { pathWord ->
            val queryWord = leftQueryWords.first()
            if (pathWord.startsWith(queryWord)) leftQueryWords.removeFirst()
            if (leftQueryWords.isEmpty()) return true
        }
        return false
    }

    private fun List<Path>.topmostRootsOnly(): List<Path> {
        val result = mutableListOf<Path>()
        forEach { path ->
            var willAdd = true
            val resultIterator = result.iterator()
            while (resultIterator.hasNext()) {
                val resultPath = resultIterator.next()
                // `Path.startsWith` compares whole name elements, so `/a/bc` does not count as
                // inside `/a/b`. A repeated root replaces its earlier copy.
                if (resultPath.startsWith(path)) {
                    resultIterator.remove()
                } else if (path.startsWith(resultPath)) {
                    willAdd = false
                }
            }
            if (willAdd) result.add(path)
        }
        return result
    }

    // Lowercases the text and splits it on spaces and non-word characters, so "Foo Bar-baz.kt"
    // becomes foo, bar, baz and kt.
    private fun String.toWords(): Sequence<String> = lowercase().splitToSequence(" ")
        .filter { it.isNotEmpty() }
        .flatMap { word -> word.split(Regex("\\W+")).asSequence().filter { part -> part.isNotEmpty() } }
}
