/*
 * Declares a contract for chunk metadata: ensureReady prepares it for a snapshot and project
 * directory, with an optional reset, and metaForChunks returns a string per entity id.
 */
package ai.grazie.code.indexing.index

import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.model.index.EntityId
import ai.grazie.code.indexing.model.snapshot.Snapshot
import java.nio.file.Path

interface ChunkMetadataProvider {
    /**
     * withReset defaults to false, so callers must ask for a reset explicitly.
     */
    suspend fun ensureReady(
        snapshot: Snapshot,
        projectDir: Path,
        // join embWorkspaceProvider with index somewhere to avoid passing it around here?
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        withReset: Boolean = false,
    )

    suspend fun metaForChunks(ids: List<EntityId>): Map<EntityId, String>
}
