package ai.grazie.code.files.model

import ai.grazie.code.files.model.filter.TraversalFilter
import kotlinx.coroutines.flow.Flow

/** A match of a text search: the file, the zero-based line, and the first and last column of the match in it. */
data class TextMatch<Path>(val filePath: Path, val lineNumber: Int, val startColumn: Int, val endColumn: Int)

/** Searches the contents of files. */
interface TextSearchProvider {
    /** Finds a plain text. */
    interface Plain<Path> {
        /** Matches in [path], a file or a folder ([recursive]: with its subfolders). */
        suspend fun searchIn(path: Path, query: String, recursive: Boolean = true): Flow<TextMatch<Path>>

        /** Matches in all the roots. */
        suspend fun searchEverywhere(query: String): Flow<TextMatch<Path>>
    }

    /** Finds the matches of a regular expression, line by line. */
    interface Regex<Path> {
        suspend fun searchIn(path: Path, regex: kotlin.text.Regex, recursive: Boolean = true): Flow<TextMatch<Path>>

        suspend fun searchEverywhere(regex: kotlin.text.Regex): Flow<TextMatch<Path>>
    }
}

/** Searches paths by their names. */
interface FileSearchProvider<Path> {
    enum class Type { Files, Directories, FilesAndDirectories }

    /**
     * Paths whose components, split into words, hold the words of [query] in order, each as the start of a word.
     */
    suspend fun searchFiles(
        query: List<String>,
        type: Type,
        limit: Int,
        filter: TraversalFilter<Path> = TraversalFilter.Any(),
    ): Flow<Path>

    /** Paths whose absolute path matches the glob [pattern]. */
    suspend fun searchByGlob(
        pattern: String,
        type: Type = Type.FilesAndDirectories,
        limit: Int = Int.MAX_VALUE,
        caseSensitive: Boolean = true,
        filter: TraversalFilter<Path> = TraversalFilter.Any(),
    ): Flow<Path>
}

typealias WorkspaceProvider<Path> = ai.grazie.code.insight.model.WorkspaceProvider<Path>
