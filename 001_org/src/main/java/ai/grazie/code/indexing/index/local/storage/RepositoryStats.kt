package ai.grazie.code.indexing.index.local.storage

/**
 * Lightweight aggregate metrics for a single repository scope.
 *
 * @property totalSnapshotCount Total number of snapshots in the repository.
 * @property completedSnapshotCount Total number of snapshots that reached the
 * completed status.
 * @property totalFileSizeKb Total indexed file size, in kilobytes.
 * @property indexSizeBytes Size of the repository index in bytes.
 * @property lastSnapshotAtEpochMillis Most recent snapshot time in epoch
 * milliseconds, or `null` when it is not known.
 */
public data class RepositoryStats(
    public val totalSnapshotCount: Long,
    public val completedSnapshotCount: Long,
    public val totalFileSizeKb: Long,
    public val indexSizeBytes: Long,
    public val lastSnapshotAtEpochMillis: Long?,
)
