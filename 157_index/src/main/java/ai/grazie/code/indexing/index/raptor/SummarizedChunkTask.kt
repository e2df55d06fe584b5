package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.model.index.IndexableEntity
import kotlin.Pair
import kotlin.to

/**
 * Summarizes a single chunk and pairs the chunk with its summary.
 */
internal class SummarizedChunkTask(private val entity: IndexableEntity, private val receiver: RaptorFirstPassBottomUp) {
    suspend operator fun invoke(): Pair<IndexableEntity, String?> {
        // The chunk is kept even when its summary is null, so no entity drops out.
        return entity to receiver.summarizeChunk(entity)
    }
}
