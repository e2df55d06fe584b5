package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.model.raptor.RaptorNode
import java.nio.file.Path
import kotlin.io.path.relativeTo
import kotlinx.coroutines.CoroutineScope

/**
 * Returns the cached node of a subdirectory, looked up by its path relative to the project directory,
 * or indexes the subdirectory from the bottom when no cached node exists.
 */
internal class SubdirectoryIndexTask(
    private val topLevelDirectoriesCached: Map<String, RaptorNode>,
    private val path: Path,
    private val receiver: RaptorFirstPassBottomUp,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke(): RaptorNode {
        // Keys must match the relative path's toString form, platform separators included;
        // relativeTo throws if path and projectDir have different roots.
        return  topLevelDirectoriesCached[ path.relativeTo(receiver.projectDir).toString() ]
            ?: receiver.indexDirectoryFromBottom(scope, path)
    }
}
