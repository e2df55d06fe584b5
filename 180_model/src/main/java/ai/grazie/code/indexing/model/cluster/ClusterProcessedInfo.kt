/*
 * Serializable processing totals held as Long counters, plus langFileCount mapping each string key
 * to its own file count.
 */
package ai.grazie.code.indexing.model.cluster

import kotlinx.serialization.Serializable

@Serializable
data class ClusterProcessedInfo(
    val filesProcessed: Long,
    val chunksProcessed: Long,
    val kBytesProcessed: Long,
    val locProcessed: Long,
    val langFileCount: Map<String, Long>,
)
