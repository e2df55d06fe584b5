/*
 * Searches workspace files line by line for a query, matched either as literal text (Plain) or as
 * a regular expression (Regex). Each variant's searchIn returns a cold Flow. The flow passes the
 * path, recursion flag, exclusion filter and pre-filter limit to a shared searchIn routine with
 * binary files skipped. It also supplies a per-line callback that turns each match into a
 * TextMatch. The companion invoke operators build a variant from a WorkspaceProvider.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.FileFilter
import ai.grazie.code.files.model.TextMatch
import ai.grazie.code.insight.model.WorkspaceProvider
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlin.text.RegexOption

class JVMTextSearchProvider {
    data class Plain(
        private val files: List<Path>,
        val filter: FileFilter<Path>,
        val preFilterLimit: Int,
    ) {
        /**
         * Nothing runs until the flow is collected. endColumn is the inclusive last index of the
         * match, so literal "a.b" in "xa.b" gives startColumn 1 and endColumn 3.
         */
        fun searchIn(path: Path, recursive: Boolean, query: String): Flow<TextMatch<Path>> = flow {
            // The literal pattern is rebuilt for every line the callback receives.
            searchIn(
                path, recursive, filter, preFilterLimit, processBinaryFiles = false,
            ) { path, line, lineNumber ->
                // The query is matched as plain text, not as a pattern
                query.toRegex(RegexOption.LITERAL).findAll(line).map { matchResult ->
                    TextMatch(
                        filePath = path,
                        lineNumber = lineNumber,
                        startColumn = matchResult.range.first,
                        endColumn = matchResult.range.last,
                    )
                }
            }
        }

        companion object {
            /**
             * Blocks the calling thread until workspaceRoots is fully collected. The filter hides
             * any path the provider reports as excluded.
             */
            operator fun invoke(workspaceProvider: WorkspaceProvider<Path>, preFilterLimit: Int): Plain = runBlocking {
                Plain(
                    files = workspaceProvider.workspaceRoots().toList(),
                    filter = object : FileFilter<Path> {
                        override suspend fun show(path: Path): Boolean = !workspaceProvider.isExcluded(path)
                    },
                    preFilterLimit = preFilterLimit,
                )
            }
        }
    }

    data class Regex(
        private val files: List<Path>,
        val filter: FileFilter<Path>,
        val preFilterLimit: Int,
    ) {
        fun searchIn(path: Path, recursive: Boolean, query: String): Flow<TextMatch<Path>> = flow {
            // The pattern is compiled once per collection, before the search starts, so an invalid
            // pattern fails when the flow is collected. Pattern "a.b" on line "axb" gives columns
            // 0 to 2.
            val regex: kotlin.text.Regex = query.toRegex()
            searchIn(
                path, recursive, filter, preFilterLimit, processBinaryFiles = false,
            ) { path, line, lineNumber ->
                regex.findAll(line).map { matchResult ->
                    TextMatch(
                        filePath = path,
                        lineNumber = lineNumber,
                        startColumn = matchResult.range.first,
                        endColumn = matchResult.range.last,
                    )
                }
            }
        }

        companion object {
            /**
             * Builds the filter the same way as Plain's invoke, also blocking on workspaceRoots.
             */
            operator fun invoke(workspaceProvider: WorkspaceProvider<Path>, preFilterLimit: Int): Regex = runBlocking {
                Regex(
                    files = workspaceProvider.workspaceRoots().toList(),
                    filter = object : FileFilter<Path> {
                        override suspend fun show(path: Path): Boolean = !workspaceProvider.isExcluded(path)
                    },
                    preFilterLimit = preFilterLimit,
                )
            }
        }
    }
}
