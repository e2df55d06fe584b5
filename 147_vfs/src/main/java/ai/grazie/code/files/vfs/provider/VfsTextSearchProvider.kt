/*
 * Searches the text of files in a virtual file system for a plain string or a regex and emits each
 * hit as a TextMatch through a cold Flow. Each public method wraps a recursive walk in a flow
 * builder, so nothing is read until the flow is collected. The walk reports each hit through a
 * callback as path, line text, zero-based line index, start column and exclusive end column. The
 * searchEverywhere methods start the same recursive walk from one fixed starting path.
 */
package ai.grazie.code.files.vfs.provider

import ai.grazie.code.files.model.search.TextMatch
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.memory.VirtualFileSystem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Implements text search within virtual file systems.
 */
class VfsTextSearchProvider(
    private val fs: VirtualFileSystem
) : TextSearchProvider.Plain<VirtualPath>, TextSearchProvider.Regex<VirtualPath> {
    override suspend fun searchIn(path: VirtualPath, query: String, recursive: Boolean): Flow<TextMatch<VirtualPath>> =
        flow {
            // The callback also receives the line text, but it is dropped here; only the path,
            // line index and column range go into the TextMatch.
            searchInPath(path, query, recursive) { path, _, line, start, end -> emit(TextMatch(path, line, start, end)) }
        }

    override suspend fun searchEverywhere(query: String): Flow<TextMatch<VirtualPath>> =
        flow {
            searchInPath(VirtualPath.of(""), query, true) { path, _, line, start, end ->
                emit(
                    TextMatch(
                        path,
                        line,
                        start,
                        end
                    )
                )
            }
        }

    override suspend fun searchIn(
        path: VirtualPath,
        regex: kotlin.text.Regex,
        recursive: Boolean
    ): Flow<TextMatch<VirtualPath>> =
        flow {
            searchInPath(path, regex, recursive) { path, _, line, start, end -> emit(TextMatch(path, line, start, end)) }
        }

    override suspend fun searchEverywhere(regex: kotlin.text.Regex): Flow<TextMatch<VirtualPath>> =
        flow {
            searchInPath(VirtualPath.of(""), regex, true) { path, _, line, start, end ->
                emit(
                    TextMatch(
                        path,
                        line,
                        start,
                        end
                    )
                )
            }
        }

    private suspend fun searchInPath(
        path: VirtualPath, query: String, recursive: Boolean,
        onMatch: suspend (VirtualPath, String, Int, Int, Int) -> Unit
    ) {
        // A file at the path wins. The folder is looked up only when no file exists and recursive
        // is true, so a non-recursive search on a folder emits nothing.
        val file = fs.getFile(path)
        if (file != null) {
            searchInFile(path, file.asText(), query, onMatch)
        } else if (recursive) {
            // Children are searched with recursive forced to true, so nested folders are walked to
            // full depth.
            fs.getFolder(path)?.entries?.forEach { p ->
                searchInPath(p.path, query, true, onMatch)
            }
        }
    }

    private suspend fun searchInPath(
        path: VirtualPath, regex: kotlin.text.Regex, recursive: Boolean,
        onMatch: suspend (VirtualPath, String, Int, Int, Int) -> Unit
    ) {
        val file = fs.getFile(path)
        if (file != null) {
            searchInFile(path, file.asText(), regex, onMatch)
        } else if (recursive) {
            fs.getFolder(path)?.entries?.forEach { p ->
                searchInPath(p.path, regex, true, onMatch)
            }
        }
    }

    private suspend fun searchInFile(
        path: VirtualPath, content: String, query: String,
        onMatch: suspend (VirtualPath, String, Int, Int, Int) -> Unit
    ) {
        // num counts from zero, and lineSequence splits on \n, \r\n or \r.
        content.lineSequence().forEachIndexed { num, line ->
            var pos = 0
            do {
                pos = line.indexOf(query, pos)
                if (pos == -1) break

                onMatch(path, line, num, pos, pos + query.length)
                // Stepping by one instead of the query length reports overlapping hits. For
                // example, "aa" in "aaa" gives ranges 0–2 and 1–3. An empty query matches at every
                // position from 0 through the line length.
                pos += 1
            } while (pos <= line.length)
        }
    }

    private suspend fun searchInFile(
        path: VirtualPath, content: String, regex: kotlin.text.Regex,
        onMatch: suspend (VirtualPath, String, Int, Int, Int) -> Unit
    ) {
        content.lineSequence().forEachIndexed { num, line ->
            regex.findAll(line).forEach {
                // The regex range is inclusive, so adding one gives the same exclusive end as
                // plain search. findAll does not report overlapping matches.
                onMatch(path, line, num, it.range.first, it.range.last + 1)
            }
        }
    }
}
