/*
 * Serializable record of a snapshot delta's cluster count, plus an optional file size in kilobytes
 * that defaults to null when absent.
 */
package ai.grazie.code.indexing.model.snapshot

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotDeltaInfo(
  val clusters: Long,
  val filesSizeKB: Long? = null,
)
