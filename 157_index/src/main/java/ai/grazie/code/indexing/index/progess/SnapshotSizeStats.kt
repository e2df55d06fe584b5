/*
 * Holds mutable cluster, file and byte counts, which can be overwritten from another instance or
 * converted to a SnapshotSizeInfo.
 */
package ai.grazie.code.indexing.index.progess

import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo

/**
 * Mutable file snapshot size statistics
 */
data class SnapshotSizeStats (
    var clusterCount : Long,
    var totalFilesCount : Long,
    var totalSizeBytes : Long
) {
    val totalSizeKB: Long
        get() = totalSizeBytes / 1024

    fun updateStats(other: SnapshotSizeStats) {
        clusterCount = other.clusterCount
        totalFilesCount = other.totalFilesCount
        totalSizeBytes = other.totalSizeBytes
    }

    fun toSnapshotSizeInfo(): SnapshotSizeInfo {
        // clusterCount is not carried over.
        return SnapshotSizeInfo(totalFilesCount, totalSizeKB)
    }
}
