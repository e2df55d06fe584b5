package ai.grazie.code.files.model.search.content

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import kotlinx.coroutines.flow.Flow

/** Searches the contents of the files under a path. */
interface ContentSearchProvider {
    /** A file and the ranges of its text that match. */
    data class ContentMatch<Path>(val file: Path, val matches: List<DocumentProvider.DocumentRange>)

    /** Runs a matcher over the whole text of each file that [TraversalFilter] shows; files without a match are left out. */
    interface Scan<Path> {
        suspend fun search(
            matcher: (String) -> List<DocumentProvider.DocumentRange>,
            path: Path,
            filter: TraversalFilter<Path>,
        ): Flow<ContentMatch<Path>>
    }

    /** Finds the files that contain all the tokens, with the shortest span that holds them. */
    interface Tokens<Path> {
        suspend fun search(query: List<String>, path: Path, filter: TraversalFilter<Path>): Flow<ContentMatch<Path>>
    }

    /** Finds the matches of a regular expression in the text of each file. */
    interface Regex<Path> {
        suspend fun search(pattern: kotlin.text.Regex, path: Path, filter: TraversalFilter<Path>): Flow<ContentMatch<Path>>
    }
}
