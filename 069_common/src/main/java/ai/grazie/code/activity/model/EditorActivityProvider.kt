package ai.grazie.code.activity.model

import kotlinx.coroutines.flow.Flow

/** Tells what the user did in the editor, e.g. which files were opened lately. */
interface EditorActivityProvider<Path> {
    /** The files opened lately, the most recent first, [path] itself left out. */
    suspend fun recentFiles(path: Path): Flow<Path>
}
