/*
 * Records a stored snapshot: its identity, repository, fill state, size and languages, with two
 * derived views.
 */
package ai.grazie.code.indexing.model.snapshot

import ai.grazie.code.indexing.model.repository.Repository
import ai.grazie.utils.mpp.time.Timestamp

/** A stored snapshot with its state; [timestamp] is when it was created. */
data class SnapshotMetadata(
    val extended: SnapshotExtended,
    val repository: Repository,
    val createdAt: Timestamp,
    val clusters: Long,
    val isFilled: Boolean,
    val completenessPercentage: UInt,
    val sizeMetadata: SnapshotSizeMetadata,
    val permanent: Boolean,
    val languages: Map<String, Long>,
    val committerDate: Timestamp?,
) {
    /**
     * This getter has no backing field, so it is recomputed from extended on every access.
     */
    val snapshot: Snapshot get() = extended.asSnapshot()
    /**
     * This is an alias of createdAt, so both always give the same instant.
     */
    val timestamp: Timestamp get() = createdAt
}
