/*
 * Searches file trees for lines matching either a literal query or a regular expression, and
 * streams each hit as a TextMatch through a cold Flow. Plain and Regex both hand their work to one
 * recursive walk. The walk applies a TraversalFilter, counts visited entries against
 * preFilterLimit, and passes each text file's lines to a matcher that turns a line into matches.
 * searchEverywhere runs one recursive walk per root, merged concurrently, and each root gets its
 * own budget. The companion factories block the caller while they collect workspace roots and
 * build a filter that hides excluded paths.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.TextMatch
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.isDirectory
import ai.grazie.code.files.model.isFile
import ai.grazie.code.insight.model.WorkspaceProvider

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList

public class JVMTextSearchProvider {
    /**
     * preFilterLimit caps how many entries a single walk from one starting path may count, with
     * directories included.
     */
    public class Plain<Path> public constructor(private val roots: List<Path>,
                                     private val read: FileSystemProvider.Read<Path>,
                                     internal val select: FileSystemProvider.Select<Path>,
                                     internal val filter: TraversalFilter<Path>,
                                     private val preFilterLimit: Int = 1000) : TextSearchProvider.Plain<Path> {

        /**
         * Nothing is traversed until the flow is collected. Each collection restarts the walk with
         * a count of zero, and the Int the walk returns is dropped.
         */
        override suspend fun searchIn(path: Path, query: String, recursive: Boolean): Flow<TextMatch<Path>> = flow {
            searchIn(path, recursive, read, select, filter, preFilterLimit, matcher = lineMatcher(query))
        }

        /**
         * flatMapMerge collects the per-root flows concurrently, so matches from different roots
         * can interleave. The limit applies per root, so N roots may visit up to N times
         * preFilterLimit entries.
         */
        override suspend fun searchEverywhere(query: String): Flow<TextMatch<Path>> =
            roots.asFlow().flatMapMerge { searchIn(it, query, recursive = true) }

        public companion object {
            /**
             * runBlocking blocks the calling thread until workspaceRoots is fully collected into a
             * list. The returned provider searches only the roots present at that moment.
             */
            public operator fun <Path> invoke(read: FileSystemProvider.Read<Path>,
                                              select: FileSystemProvider.Select<Path>,
                                              workspaceProvider: WorkspaceProvider<Path>,
                                              preFilterLimit: Int = 1000): Plain<Path> = runBlocking {
                createPlain(workspaceProvider, read, select, preFilterLimit)
            }
        }
    }
    /**
     * Same constructor shape as Plain, with all fields but roots internal so that searchInRegex
     * can read them from the instance.
     */
    public class Regex<Path> public constructor(private val roots: List<Path>,
                                     internal val read: FileSystemProvider.Read<Path>,
                                     internal val select: FileSystemProvider.Select<Path>,
                                     internal val filter: TraversalFilter<Path>,
                                     internal val preFilterLimit: Int = 1000) : TextSearchProvider.Regex<Path> {

        /**
         * The collector lambda is built here but runs only when the flow is collected, and it
         * takes read, select, filter and preFilterLimit from this instance.
         */
        override suspend fun searchIn(path: Path, regex: kotlin.text.Regex, recursive: Boolean): Flow<TextMatch<Path>> =
            flow(searchInRegex(path, recursive, provider = this@Regex, regex = regex))

        override suspend fun searchEverywhere(regex: kotlin.text.Regex): Flow<TextMatch<Path>> =
            roots.asFlow().flatMapMerge { searchIn(it, regex, recursive = true) }

        public companion object {
            public operator fun <Path> invoke(read: FileSystemProvider.Read<Path>,
                                              select: FileSystemProvider.Select<Path>,
                                              workspaceProvider: WorkspaceProvider<Path>,
                                              preFilterLimit: Int = 1000): Regex<Path> = runBlocking {
                createRegex(workspaceProvider, read, select, preFilterLimit)
            }
        }
    }

    internal companion object {
        private suspend fun <Path> createPlain(workspaceProvider: WorkspaceProvider<Path>,
                                               read: FileSystemProvider.Read<Path>,
                                               select: FileSystemProvider.Select<Path>,
                                               preFilterLimit: Int): Plain<Path> =
            Plain(workspaceProvider.workspaceRoots().toList(), read, select, workspaceFilter(workspaceProvider), preFilterLimit)

        private suspend fun <Path> createRegex(workspaceProvider: WorkspaceProvider<Path>,
                                               read: FileSystemProvider.Read<Path>,
                                               select: FileSystemProvider.Select<Path>,
                                               preFilterLimit: Int): Regex<Path> =
            Regex(workspaceProvider.workspaceRoots().toList(), read, select, workspaceFilter(workspaceProvider), preFilterLimit)

        // Shows the paths that the workspace does not exclude.
        private fun <Path> workspaceFilter(workspaceProvider: WorkspaceProvider<Path>): TraversalFilter<Path> =
            TraversalFilter { path, _ -> !workspaceProvider.isExcluded(path) }

        // The query is matched as plain text, not as a pattern.
        private fun <Path> lineMatcher(query: String): (Path, String, Int) -> Sequence<TextMatch<Path>> {
            // Escaping makes the query literal, so "a.b" matches only the text "a.b" and not
            // "axb".
            val regex = kotlin.text.Regex.escape(query).toRegex()
            // findAll yields a lazy sequence, so the matches in a line are mapped only as
            // searchInFile iterates and emits them. lineNumber is the zero-based index supplied by
            // searchInFile.
            return { path, line, lineNumber -> regex.findAll(line).map(PlainMatchMapper(path, lineNumber)) }
        }

        private fun <Path> searchInRegex(path: Path, recursive: Boolean, provider: Regex<Path>, regex: kotlin.text.Regex): suspend FlowCollector<TextMatch<Path>>.() -> Unit = {
            searchIn(path, recursive, provider.read, provider.select, provider.filter, provider.preFilterLimit) { file, line, lineNumber ->
                regex.findAll(line).map(RegexMatchMapper(file, lineNumber))
            }
        }

        /**
         * Returns how many entries this call counted, so the caller can advance its running total.
         * filesTraversed is the total already counted before this path is visited.
         */
        private suspend fun <Path> FlowCollector<TextMatch<Path>>.searchIn(path: Path,
                                                                    recursive: Boolean,
                                                                    read: FileSystemProvider.Read<Path>,
                                                                    select: FileSystemProvider.Select<Path>,
                                                                    filter: TraversalFilter<Path>,
                                                                    preFilterLimit: Int,
                                                                    filesTraversed: Int = 0,
                                                                    ignoreExcluded: Boolean = false,
                                                                    matcher: (Path, String, Int) -> Sequence<TextMatch<Path>>
        ): Int {
            // A hidden path is neither counted nor searched, and this includes the starting path
            // itself.
            if (filter.hide(path, select)) {
                return 0
            }

            // yield gives other merged root searches a turn, and it throws if the collecting
            // coroutine has been cancelled.
            yield()

            // This check comes after the hide test, so hidden paths never use up budget. A limit
            // of zero or less stops the walk before anything is read.
            if (filesTraversed >= preFilterLimit) {
                return 0
            }

            // The current path counts as one entry whether it is a file, a directory or neither.
            var filesTraversedLocally = 1

            // Files are searched whatever the recursive flag says, so a file given as the start is
            // searched directly.
            if (select.isFile(path)) {
                searchInFile(path, read, select, matcher)
                return filesTraversedLocally
            }

            if (!select.isDirectory(path)) {
                return filesTraversedLocally
            }

            // Files are always kept, and subdirectories are kept only when recursive is true. With
            // ignoreExcluded false, each child must also pass filter.show.
            val children = select.list(path).filter { select.isFile(it) || recursive }.filter { ignoreExcluded || filter.show(it, select) }

            for (child in children) {
                // Stop descending once the traversal budget is spent
                if (filesTraversed + filesTraversedLocally >= preFilterLimit) {
                    break
                }
                // Example with limit 3 and a directory holding files a, b and c: the directory
                // counts 1, a brings the total to 2 and b to 3. The check above then breaks before
                // c, so only two files are read.
                filesTraversedLocally += searchIn(
                    child, recursive, read, select, filter, preFilterLimit,
                    filesTraversed + filesTraversedLocally, ignoreExcluded, matcher
                )
            }

            // Entries skipped by the break are not counted, so the result never pushes the
            // caller's total past the limit through unvisited children.
            return filesTraversedLocally
        }

        private suspend fun <Path> FlowCollector<TextMatch<Path>>.searchInFile(path: Path,
                                                                               read: FileSystemProvider.Read<Path>,
                                                                               select: FileSystemProvider.Select<Path>,
                                                                               matcher: (Path, String, Int) -> Sequence<TextMatch<Path>>) {
            // Files whose metadata is missing or not marked Text are skipped without being read.
            if (select.metadata(path)?.content == FileMetadata.FileContent.Text) {
                val contents = read.read(path)

                // decodeToString reads the bytes as UTF-8, and lines splits on \n, \r\n or \r.
                // Matches are emitted in file order, line by line, with indexes starting at zero.
                contents
                    .decodeToString()
                    .lines()
                    .withIndex()
                    .forEach { (index, line) ->
                        matcher(path, line, index).forEach { emit(it) }
                    }
            }
        }
    }
}
