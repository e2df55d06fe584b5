package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.FileSearchProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.FileSystemProvider.Select
import ai.grazie.code.files.model.components
import ai.grazie.code.files.model.isDirectory
import ai.grazie.code.files.model.isFile
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.filter.absolute
import ai.grazie.code.files.model.filter.and
import ai.grazie.code.files.model.filter.glob
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

/**
 * JVM [FileSearchProvider] built from a [FileSystemProvider].
 * Represents file search over a set of workspace/source roots.
 *
 * @param preFilterLimit The maximum number of files to look at during a search, limiting execution time in huge
 * projects. Note that this limit is for preliminary filtering, before better matches to a particular query are found,
 * so a small number may prevail over better searches. The default value is 1000.
 * Because preFiltering works depth-first, every recursion will spend as many files as it can
 * on a given part of the tree, before moving onto others. This may reduce the plurality of visited files, but
 * increases how thoroughly the visited places are covered.
 * In smaller repos, a higher value would help prefer better matches, however that risks long waits in larger ones.
 */
public class JVMFileSearchProvider<Path>(
    private val select: Select<Path>,
    private val roots: List<Path>,
    private val preFilterLimit: Int = 1000,
    private val globalFilter: TraversalFilter<Path> = TraversalFilter.Any()
) : FileSearchProvider<Path> {
    public companion object {
        public operator fun <Path> invoke(
            select: Select<Path>,
            workspaceProvider: WorkspaceProvider<Path>,
            preFilterLimit: Int = 1000
        ): JVMFileSearchProvider<Path> = runBlocking {
            // runBlocking blocks the calling thread until the provider is created.
            createProvider(select, workspaceProvider, preFilterLimit)
        }
    }

    init {
        // Without a positive limit, every search would return before examining any file.
        require(preFilterLimit > 0) { "preFilterLimit must be > 0" }
    }

    override suspend fun searchFiles(
        query: List<String>,
        type: FileSearchProvider.Type,
        limit: Int,
        filter: TraversalFilter<Path>
    ): Flow<Path> =
        if (query.isEmpty()) {
            // An empty query skips the traversal entirely. Any query words are also rejected per
            // file in matchesPathQuery.
            emptyFlow()
        } else {
            // The flow is cold, so every collection walks the tree again. take(limit) ends the
            // walk after limit emissions.
            flow<Path> {
                searchIn(
                    this,
                    topmostRootsOnly(roots),
                    type,
                    query,
                    preFilterLimit,
                    filter.and(globalFilter)
                )
            }.take(limit)
        }

    override suspend fun searchByGlob(
        pattern: String,
        type: FileSearchProvider.Type,
        limit: Int,
        caseSensitive: Boolean,
        filter: TraversalFilter<Path>
    ): Flow<Path> =
        flow<Path> {
            // Unlike searchFiles, there is no empty-input shortcut here, so every pattern runs a
            // traversal.
            searchIn(
                this,
                topmostRootsOnly(roots),
                type,
                glob(pattern, caseSensitive).absolute(),
                preFilterLimit,
                filter.and(globalFilter)
            )
        }.take(limit)

    /**
     * Depth-first search through 'files' and their children for paths that match the 'pathQuery'-query.
     * Note that 'pathQuery' is matched against path components from the root's own name downward; components above
     * the root are not taken into account.
     *
     * Return Int The number of files iterated over.
     */
    private suspend fun searchIn(
        collector: FlowCollector<Path>,
        files: List<Path>,
        type: FileSearchProvider.Type,
        pathQuery: List<String>,
        preFilterLimit: Int,
        filter: TraversalFilter<Path>,
        filesTraversed: Int = 0,
    ): Int {
        // This is a cancellation point before each directory level, so collection stops promptly
        // once it is cancelled.
        yield()
        // The budget can already be spent by earlier siblings and their subtrees. Returning 0
        // keeps the caller's total unchanged.
        if (filesTraversed >= preFilterLimit) return 0

        var filesTraversedLocally = 0

        for (file in files) {
            if (filter.hide(file, select)) continue
            // Hidden files do not count against the budget. The file that reaches preFilterLimit
            // is counted but neither emitted nor descended into, so at most preFilterLimit - 1
            // files are examined. With 1000, that is 999.
            filesTraversedLocally++
            if (filesTraversed + filesTraversedLocally >= preFilterLimit) return filesTraversedLocally
            else {
                val isMatchingType = when (type) {
                    FileSearchProvider.Type.Files -> select.isFile(file)
                    FileSearchProvider.Type.Directories -> select.isDirectory(file)
                    FileSearchProvider.Type.FilesAndDirectories -> true
                }
                // The path query is tried against every configured root, not only the topmost one
                // being walked. A file under nested roots can therefore match relative to either
                // root.
                if (isMatchingType && roots.any { matchesPathQuery(file, it, pathQuery) }) {
                    collector.emit(file)
                }
                if (select.isDirectory(file)) {
                    val children = select.list(file).filter { filter.show(it, select) }
                    // The child call returns only its own count, and the parent adds it. This way
                    // the running total stays correct across recursion levels.
                    filesTraversedLocally += searchIn(
                        collector,
                        children,
                        type,
                        pathQuery,
                        preFilterLimit,
                        filter,
                        filesTraversed + filesTraversedLocally,
                    )
                }
            }
        }
        return filesTraversedLocally
    }

    /**
     * Depth-first search through 'files' and their children for paths that match the 'glob'.
     * Returns the number of files traversed.
     */
    private suspend fun searchIn(
        collector: FlowCollector<Path>,
        files: List<Path>,
        type: FileSearchProvider.Type,
        glob: TraversalFilter<Path>,
        preFilterLimit: Int,
        filter: TraversalFilter<Path>,
        filesTraversed: Int = 0,
    ): Int {
        yield()
        if (filesTraversed >= preFilterLimit) return 0

        var filesTraversedLocally = 0

        for (file in files) {
            if (filter.hide(file, select)) continue
            filesTraversedLocally++
            if (filesTraversed + filesTraversedLocally >= preFilterLimit) return filesTraversedLocally
            else {
                val isMatchingType = when (type) {
                    FileSearchProvider.Type.Files -> select.isFile(file)
                    FileSearchProvider.Type.Directories -> select.isDirectory(file)
                    FileSearchProvider.Type.FilesAndDirectories -> true
                }
                if (isMatchingType && glob.show(file, select)) {
                    collector.emit(file)
                }
                if (select.isDirectory(file)) {
                    val children = select.list(file).filter { filter.show(it, select) }
                    filesTraversedLocally += searchIn(
                        collector,
                        children,
                        type,
                        glob,
                        preFilterLimit,
                        filter,
                        filesTraversed + filesTraversedLocally,
                    )
                }
            }
        }
        return filesTraversedLocally
    }

    /**
     * Checks if the path of the file, starting from the given root's own name, matches the given query.
     * @return true if the query matches the path.
     */
    private suspend fun matchesPathQuery(
        file: Path,
        root: Path,
        pathQuery: List<String>
    ): Boolean {
        // ["users", "alice", "code", "myapp", "src", "main", "java", "com", "example", "HelloWorld.java"]
        val pathComponents = file.components(select)
        // ["users", "alice", "code", "myapp"]
        val rootComponents = root.components(select)
        // Keeps the root's own last component and everything below it. With a 4-component root and
        // a 10-component file, 3 components are dropped and matching starts at "myapp".
        val pathWordsInRoot = pathComponents
            .drop((rootComponents.size - 1).coerceAtLeast(0)) // only look at the root's own name and below
            .flatMap { matchesPathQueryToWords(it).toList() } // split each component into words
        val leftQueryWords = pathQuery
            .flatMap { matchesPathQueryToWords(it).toList() }
            .toMutableList()
        // A query made only of spaces or non-candidate words leaves nothing to match, so it
        // matches nothing rather than everything.
        if (leftQueryWords.isEmpty()) return false
        // Greedy in-order matching: each query word must be a prefix of some path word, and the
        // path words must appear in query order. For example, query words ["src", "hel"] match the
        // words of "src/main/HelloWorld.java".
        for (pathWord in pathWordsInRoot) {
            val queryWord = leftQueryWords[0]
            if (pathWord.startsWith(queryWord)) {
                leftQueryWords.removeFirst()
            }
            // Checked after the removal, so the match succeeds as soon as the last query word is
            // consumed. Extra path words after that point do not matter.
            if (leftQueryWords.isEmpty()) return true
        }
        return false
    }

    private fun topmostRootsOnly(candidates: List<Path>): List<Path> {
        val result = mutableListOf<Path>()
        for (path in candidates) {
            var willAdd = true
            val resultIterator = result.iterator()
            while (resultIterator.hasNext()) {
                val resultPath = select.toAbsolutePathString(resultIterator.next())
                // Roots are compared as absolute path strings, so a nested root is dropped in
                // favour of its ancestor. When two paths are identical, the first branch removes
                // the earlier one and the later one is added.
                if (isSameOrBelow(resultPath, select.toAbsolutePathString(path))) {
                    resultIterator.remove()
                }
                else if (isSameOrBelow(select.toAbsolutePathString(path), resultPath)) {
                    // No break here, because the loop must still remove any other kept roots that
                    // lie below this candidate.
                    willAdd = false
                }
            }
            if (willAdd) {
                result.add(path)
            }
        }
        return result
    }

    private fun isSameOrBelow(child: String, parent: String): Boolean =
        child.startsWith(parent) && (
            child.length == parent.length ||
                parent.endsWith('/') || parent.endsWith('\\') ||
                child[parent.length] == '/' || child[parent.length] == '\\'
            )

    /**
     * To better match arbitrary strings where the user mis-capitalized, or forgot camelCase, the strings are broken up
     * into words using unusual capitalization, dots, dashes, and underscores.
     * Additionally, any mention of numbers is separated, so it can more easily match version numbers.
     * "com" -> ["com"]
     * "HelloWorld.java" -> ["hello" "world" "java"]
     * "getFile" -> ["get" "file"]
     * "FileServer" -> ["file" "server"]
     * "the_file-to-the-sever" -> ["the" "file" "to" "the" "sever"]
     * "alice" -> ["alice"]
     * "super-nASty_frolicking_Potatoes" -> ["super" "na" "sty" "frolicking" "potatoes"]
     * "Java IDEA" -> ["java", "idea"]
     */
    private fun matchesPathQueryToWords(word: String): Sequence<String> =
        word.splitToSequence(" ").filter(::isWordCandidate).flatMap(::splitWord)
            .flatMap { it.splitToSequence(CAMEL_CASE_BOUNDARY) }.filter(::isWordCandidate).map { it.lowercase() }
}

/** Splits before each capital that starts a lower-case run: "HelloWorld" -> "Hello", "World"; "nASty" -> "nA", "Sty". */
private val CAMEL_CASE_BOUNDARY = Regex("(?=[A-Z][a-z])")

private suspend fun <Path> createProvider(
    select: FileSystemProvider.Select<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    preFilterLimit: Int
): JVMFileSearchProvider<Path> = coroutineScope {
    // Collects the whole roots flow before building, so the provider gets a fixed root
    // list and construction waits until that flow completes.
    val roots = workspaceProvider.workspaceRoots().toList()
    val filter = object : TraversalFilter<Path> {
        override suspend fun show(path: Path, select: FileSystemProvider.Select<Path>): Boolean {
            // Asks the workspace on every call, so exclusions are checked at traversal
            // time rather than fixed when the provider is built.
            return !workspaceProvider.isExcluded(path)
        }
    }

    JVMFileSearchProvider(select, roots, preFilterLimit, filter)
}
