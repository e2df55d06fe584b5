package ai.grazie.indexing.storage.model

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition

/** The state of a stored snapshot; stored by ordinal. */
enum class SnapshotStatus {
    STARTED, AWAITING_INDEX, COMPLETED, DELETED;

    /** All of the snapshot's clusters are stored. */
    fun isFilled(): Boolean = this == AWAITING_INDEX || this == COMPLETED
}

/** The state of a stored cluster; stored by ordinal. */
enum class ClusterStatus { STARTED, COMPLETED }

/** The id of a vector in a vector storage. */
@JvmInline
value class VectorId(val id: Long) {
    fun asLong(): Long = id
}

fun Long.toVectorId(): VectorId = VectorId(this)

/** A stored chunk: where it is and the vector it was embedded into. */
data class StoredChunk(val pos: SourcePosition, val type: IndexItemType, val vector: VectorId)

/**
 * The revision a deleted snapshot keeps, so that the revision itself can be stored again: the snapshot id
 * and the revision, cut to [maxLength] characters.
 */
fun deletedRevision(snapshotId: Long, revision: String, maxLength: Int): String = "deleted_${snapshotId}_$revision".take(maxLength)
