/*
 * Links a chunk's source position and item type to the id of its stored vector.
 */
package ai.grazie.code.indexing.index.local.storage

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.indexing.storage.model.VectorId

data class StoredLocalChunk(
    val pos: SourcePosition,
    val type: IndexItemType,
    val vector: VectorId,
)
