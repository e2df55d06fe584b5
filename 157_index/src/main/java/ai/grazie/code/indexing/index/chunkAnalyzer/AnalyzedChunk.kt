package ai.grazie.code.indexing.index.chunkAnalyzer

import kotlinx.serialization.Serializable

/**
 * Contains information about a chunk analyzed by a [ChunkAnalyzer].
 */
@Serializable
data class AnalyzedChunk(
    val startOffset: UInt,
    val endOffset: UInt,
    val metadata: Map<String, String>,
    val hasUnknownIssue: Boolean,
    val reason: String? = null,
)
