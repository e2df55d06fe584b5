package ai.grazie.code.insight.model

import kotlinx.coroutines.flow.Flow

/**
 * A workspace: its roots, and which paths in them are left out (hidden, ignored, ...).
 */
interface WorkspaceProvider<Path> : WorkspaceAPI<Path> {
    /** Whether [path] is left out of the workspace. */
    suspend fun isExcluded(path: Path): Boolean

    /**
     * WorkspaceProvider does not extend FileSearch, so implementing it does not require path search.
     */
    interface FileSearch<Path> {
        enum class Type {
            Files,
            Directories,
            FilesAndDirectories;
        }

        /**
         * Search for paths in the workspace that match the given query
         *
         * @param pathQuery A [List] of [String] parts of the path to search for.
         * @param type Whether to search the files, directories or both.
         * @param limit The maximum number of returned search results.
         */
        suspend fun searchFiles(
            pathQuery: List<String>,
            type: Type,
            limit: Int,
        ): Flow<Path>
    }
}
