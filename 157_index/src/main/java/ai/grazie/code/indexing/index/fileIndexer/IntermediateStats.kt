/*
 * Accumulates file, byte, line and chunk counters plus per-language file counts, merges partial
 * results into the receiver, and converts the totals to a ClusterProcessedInfo.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.model.cluster.ClusterProcessedInfo

class IntermediateStats {
    var filesProcessed = 0L
    var bytesProcessed = 0L
    var locProcessed = 0L
    var chunkCount = 0L
    val langFileCount = mutableMapOf<String, Long>()

    /**
     * Adds into this and returns it, so merges can chain.
     */
    fun merge(other: IntermediateStats): IntermediateStats {
        this.filesProcessed += other.filesProcessed
        this.bytesProcessed += other.bytesProcessed
        this.locProcessed += other.locProcessed
        this.chunkCount += other.chunkCount
        other.langFileCount.forEach {
            this.incrementLanguageFileCount(it.key, it.value)
        }
        return this
    }

    fun incrementLanguageFileCount(language: String, value: Long = 1L) {
        // Adds value to an existing count or inserts it, so Kotlin at 2 plus 3 gives 5.
        langFileCount.merge(language, value, Long::plus)
    }

    fun toClusterProcessedInfo(): ClusterProcessedInfo {
        return ClusterProcessedInfo(
            filesProcessed,
            chunkCount,
            // size in kilobytes
            bytesProcessed / 1024,
            locProcessed,
            langFileCount
        )
    }
}
