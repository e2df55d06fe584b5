package ai.grazie.code.indexing.model.snapshot

import kotlinx.serialization.Serializable

/** The files a snapshot holds, their size in kilobytes. */
@Serializable
data class SnapshotSizeInfo(val filesCount: Long, val filesSizeKB: Long)

/** What was processed of a snapshot; [langFileCount] counts files by language. */
@Serializable
data class SnapshotProcessedInfo(
    val filesProcessed: Int,
    val kBytesProcessed: Long,
    val locProcessed: Long,
    val langFileCount: Map<String, Long>,
)

@Serializable
data class SnapshotSizeMetadata(
    val filesCount: Long,
    val filesSizeKB: Long,
    val filesProcessed: Long,
    val kBytesProcessed: Long,
    val locProcessed: Long,
)
