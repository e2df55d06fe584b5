/*
 * Holds a snapshot's full record, with branches and languages kept as JSON strings; only
 * libraryVersion and committerTime may be null.
 */
package ai.grazie.code.indexing.index.local.storage

import ai.grazie.indexing.storage.model.SnapshotStatus

internal data class StoredSnapshotRowFull(
    val id: Long,
    val revision: String,
    val branchesJson: String,
    val createdAt: Long,
    val user: String,
    val clusters: Long,
    val status: SnapshotStatus,
    val indexerType: String,
    val libraryVersion: String?,
    val filesCount: Long,
    val filesSizeKB: Long,
    val filesProcessed: Long,
    val kBytesProcessed: Long,
    val locProcessed: Long,
    val permanent: Boolean,
    val languagesJson: String,
    val committerTime: Long?,
)
