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
}
