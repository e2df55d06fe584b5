/*
 * Holds a snapshot's id, status, cluster count and processing counters, a subset of the fields in
 * StoredSnapshotRowFull.
 */
package ai.grazie.code.indexing.index.local.storage

import ai.grazie.indexing.storage.model.SnapshotStatus

internal data class StoredSnapshotRow(
    val id: Long,
    val status: SnapshotStatus,
    val clusters: Long,

    val filesCount: Long,
    val filesSizeKB: Long,
    val filesProcessed: Long,
    val kBytesProcessed: Long,
    val locProcessed: Long,
)
