package ai.grazie.code.indexing.model.snapshot

import kotlinx.serialization.Serializable

/** Who made a snapshot. */
@Serializable
enum class SnapshotIndexerType { UNSPECIFIED, USER, CI, OSS }
