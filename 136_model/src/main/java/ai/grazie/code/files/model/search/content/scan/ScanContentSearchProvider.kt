/*
 * Runs a brute-force content search as a flow. When the flow is collected, it walks the file tree
 * from the searched path and hands the whole text of each shown text file to a matcher. The regex
 * provider builds on any Scan by turning each regex match into a document range, so it inherits
 * the walk, the filtering and the emit order.
 */
package ai.grazie.code.files.model.search.content.scan

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.readText
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Walks the tree under the searched path depth-first and runs the matcher over each text file. */
class ScanContentSearchProvider<Path>(private val fs: FileSystemProvider.ReadOnly<Path>) : ContentSearchProvider.Scan<Path> {
    override suspend fun search(
        matcher: (String) -> List<DocumentProvider.DocumentRange>,
        path: Path,
        filter: TraversalFilter<Path>,
    ): Flow<ContentSearchProvider.ContentMatch<Path>> = flow {
        suspend fun visit(current: Path) {
            // The filter is asked first, so a hidden folder is neither read nor entered, and none
            // of its subtree reaches the matcher.
            if (filter.hide(current, fs)) return
            // A path without metadata is skipped silently.
            val metadata = fs.metadata(current) ?: return
            when (metadata.type) {
                // Recursion makes the walk depth-first, in the order that list returns the
                // children.
                FileMetadata.FileType.Directory -> fs.list(current).forEach { visit(it) }
                // Files not marked as text are never read.
                FileMetadata.FileType.File -> if (metadata.content == FileMetadata.FileContent.Text) {
                    val matches = matcher(fs.readText(current))
                    // Files without a match emit nothing.
                    if (matches.isNotEmpty()) emit(ContentSearchProvider.ContentMatch(current, matches))
                }
            }
        }
        // The start path goes through the filter too, so if it is hidden the flow is empty.
        visit(path)
    }
}

/** Regular-expression search over a [scan]; each match becomes the range it covers. */
class RegexContentSearchProvider<Path>(private val scan: ContentSearchProvider.Scan<Path>) : ContentSearchProvider.Regex<Path> {
    /**
     * Match ranges are inclusive, so last + 1 gives the exclusive end: a match over offsets 3..4
     * becomes the positions of offsets 3 and 5.
     */
    override suspend fun search(pattern: Regex, path: Path, filter: TraversalFilter<Path>): Flow<ContentSearchProvider.ContentMatch<Path>> =
        scan.search({ text ->
            pattern.findAll(text).map { match ->
                DocumentProvider.DocumentRange(
                    Documents.toPosition(match.range.first, text),
                    Documents.toPosition(match.range.last + 1, text),
                )
            }.toList()
        }, path, filter)
}
