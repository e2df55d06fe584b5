package ai.grazie.code.insight.model

import kotlinx.coroutines.flow.Flow

/**
 * Path is left generic, so one implementation can use any path representation, and search results
 * come back as that same type.
 */
interface WorkspaceAPI<Path> {

    /**
     * Finds the workspace root that contains the given [path], or returns `null` if there is none.
     */
    suspend fun findWorkspaceRoot(path: Path): Path?

    suspend fun workspaceRoots(): Flow<Path>


    /**
     * WorkspaceAPI does not extend FileSearch, so implementing it does not require path search.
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
