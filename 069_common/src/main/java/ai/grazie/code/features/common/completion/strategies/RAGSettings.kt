/*
 * Immutable settings with defaults for chunk sizes, stride, counts and a filter threshold; callers
 * override single values by named arguments or copy().
 */
package ai.grazie.code.features.common.completion.strategies

data class RAGSettings(
    val maxChunksNumber: Int = 2,
    val chunkSize: Int = 8,
    val chunkStride: Int = 8,
    val dropLast: Boolean = false,
    val chunkContinuationSize: Int = 4,
    val maxChunksToRetrieve: Int = 1024,
    val fromTheSameFile: Boolean = false,
    val chunksFilterThreshold: Double = 0.1,
)
