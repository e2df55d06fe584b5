package ai.grazie.code.indexing.index.local.storage

/**
 * Aggregate counters for a snapshot metadata update.
 *
 * @property vectorCount Number of vectors.
 * @property clusterCount Number of clusters.
 * @property filesCount Total number of files.
 * @property filesSizeKB Total file size in kilobytes.
 * @property filesProcessed Number of processed files.
 * @property kBytesProcessed Number of processed kilobytes.
 * @property locProcessed Number of processed lines of code.
 */
data class SnapshotMetadataMetrics(
    val vectorCount: Long,
    val clusterCount: Long,
    val filesCount: Long,
    val filesSizeKB: Long,
    val filesProcessed: Long,
    val kBytesProcessed: Long,
    val locProcessed: Long,
)
