package ai.grazie.code.indexing.model.metrics

import ai.grazie.code.indexing.model.snapshot.Snapshot
import kotlinx.serialization.Serializable

/** Counters and timings (ms) of one indexing run, with a sample of the indexed texts. */
@Serializable
data class IndexingDataStats(
    val snapshot: Snapshot,
    val sourceFileCount: Long = 0,
    val storageSize: Long = 0,
    val clusterCount: Long = 0,
    val vectorCount: Long = 0,
    val startupTime: Long = 0,
    val indexingTime: Long = 0,
    val fetchingVectorTime: Long = 0,
    val embedCallCount: Long = 0,
    val embedMaxParallelCalls: Long = 0,
    val llmCallCount: Long = 0,
    val llmCallTotalTime: Long = 0,
    val llmMaxParallelCalls: Long = 0,
    val chunksSample: List<String> = emptyList(),
)
