/*
 * Collects indexing metrics in one immutable IndexingDataStats record held in an AtomicReference,
 * where every report swaps in a modified copy. Timing wrappers around embedding fetches and LLM
 * calls track durations, call counts and in-flight concurrency in separate atomic counters. finish
 * copies those counters into the record and writes it as pretty JSON to outputFile, or logs it
 * when no file is given. If outputFile already exists and parses, the constructor seeds the record
 * from it, and the set-once reporters then keep those nonzero values.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.code.indexing.model.metrics.IndexingDataStats
import ai.grazie.code.indexing.model.snapshot.Snapshot
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil
import kotlin.random.Random
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * outputFile is read back at construction and overwritten by finish.
 */
class IndexingStats(private val snapshot: Snapshot, val outputFile: String? = null) : VectorProviderStats {
    /**
     * encodeDefaults keeps zero-valued counters in the output instead of dropping them.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    private var stats = AtomicReference(
        IndexingDataStats(snapshot)
    )

    /**
     * Milliseconds summed from fetchVector and reportVectorFetchingTimeDelta; it reaches the
     * record only in finish.
     */
    private val fetchingVectorTime = AtomicLong(0L)
    /**
     * Counts chunksSample calls, sampled or not, and decides which calls are sampled.
     */
    private val fileCursor = AtomicLong(0L)

    val data get() = stats.get()
    val chunkSample get() = stats.get().chunksSample

    init {
        if (outputFile != null && File(outputFile).exists()) {
            // Read or decode errors are swallowed, so a missing or broken file leaves the fresh
            // record built from snapshot.
            val cachedStats = runCatching {
                json.decodeFromString(IndexingDataStats.serializer(), File(outputFile).readText())
            }.getOrNull()
            if (cachedStats != null) {
                stats.set(cachedStats)
            }
        }
    }

    fun reportSourceFileCount(count: Long) {
        stats.updateAndGet { it.copy(sourceFileCount = count) }
    }

    fun reportStorageSize(size: Long) {
        // Set-once: only a zero field is replaced, so a value loaded from the file or reported
        // earlier wins.
        if (stats.get().storageSize == 0L) {
            stats.updateAndGet { it.copy(storageSize = size) }
        }
    }

    fun reportClusterCount(count: Long) {
        if (stats.get().clusterCount == 0L)
            stats.updateAndGet { it.copy(clusterCount = count) }
    }

    fun reportVectorCount(count: Long) {
        if (stats.get().vectorCount == 0L)
            stats.updateAndGet { it.copy(vectorCount = count) }
    }

    /**
     * Each listed field comes from whichever side is nonzero. For example, current vectorCount 0
     * and incoming 500 gives 500. Two nonzero values make mergeValue throw, and the record stays
     * as it was. Fields not listed keep their current values.
     */
    fun merge(data: IndexingDataStats?) {
        if (data == null) return
        stats.updateAndGet {
            it.copy(
                sourceFileCount = mergeValue(it.sourceFileCount, data.sourceFileCount),
                storageSize = mergeValue(it.storageSize, data.storageSize),
                clusterCount = mergeValue(it.clusterCount, data.clusterCount),
                vectorCount = mergeValue(it.vectorCount, data.vectorCount),
                llmMaxParallelCalls = mergeValue(it.llmMaxParallelCalls, data.llmMaxParallelCalls),
                indexingTime = mergeValue(it.indexingTime, data.indexingTime),
                embedCallCount = mergeValue(it.embedCallCount, data.embedCallCount),
                embedMaxParallelCalls = mergeValue(it.embedMaxParallelCalls, data.embedMaxParallelCalls),
            )
        }
    }

    suspend fun reportStartupTime(startup: suspend () -> Unit) {
        // Wall-clock time around the block; if startup throws, nothing is recorded.
        val start = System.currentTimeMillis()
        startup()
        stats.updateAndGet { it.copy(startupTime = System.currentTimeMillis() - start) }
    }

    fun reportClusterizationTime(time: Long) {
        stats.updateAndGet { it.copy(startupTime = System.currentTimeMillis() - it.startupTime) }
    }

    fun reportIndexingTime(time: Long) {
        if (stats.get().indexingTime == 0L)
            stats.updateAndGet { it.copy(indexingTime = time) }
    }

    fun reportVectorFetchingTimeDelta(vectorFetchingTime: Long) {
        fetchingVectorTime.addAndGet(vectorFetchingTime)
    }

    override suspend fun <T> fetchVector(fetch: suspend () -> T): T {
        val start = System.currentTimeMillis()
        // The in-flight count is raised before the call, and the peak is kept separately until
        // finish stores it. For example, three overlapping fetches give a peak of 3.
        val embedParallelCalls = embedParallelCallsCount.incrementAndGet()
        maxEmbedParallelCallsCount.getAndUpdate {
            if (embedParallelCalls > it) {
                logger.info { "Max embed() requests in parallel increased to $embedParallelCalls" }
                embedParallelCalls
            } else {
                it
            }
        }
        // Elapsed time is added only on success, but the finally block counts the call and lowers
        // the in-flight count even when fetch throws.
        try {
            return fetch()
                .also {
                    fetchingVectorTime.addAndGet(System.currentTimeMillis() - start)
                }
        } finally {
            embedCallCount.incrementAndGet()
            embedParallelCallsCount.decrementAndGet()
        }
    }

    private val embedCallCount = AtomicLong(0L)
    private val embedParallelCallsCount = AtomicLong(0L)
    private val maxEmbedParallelCallsCount = AtomicLong(0L)

    private val llmCallTotalTime = AtomicLong(0)
    private val llmCallCount = AtomicLong(0)
    private val llmParallelCallsCount = AtomicLong(0L)
    private val llmFinishedTimes = Collections.synchronizedList(mutableListOf<Long>())
    /**
     * Unlike fetchVector, the parallel peak goes straight into the record. Time, count and finish
     * timestamp are recorded only on success.
     */
    suspend fun <T> llmCall(call: suspend () -> T): T {
        val start = System.currentTimeMillis()
        val maxParallelCount = llmParallelCallsCount.incrementAndGet()
        stats.getAndUpdate {
            if (maxParallelCount > it.llmMaxParallelCalls) {
                logger.info { "Max LLM requests in parallel increased to $maxParallelCount" }
                it.copy(llmMaxParallelCalls = maxParallelCount)
            } else {
                it
            }
        }
        try {
            return call()
                .also {
                    llmCallTotalTime.addAndGet(System.currentTimeMillis() - start)
                    llmCallCount.incrementAndGet()
                    llmFinishedTimes.add(System.currentTimeMillis())
                    // Passes a copy of the timestamps so counting does not iterate the shared list
                    // while other calls append to it.
                    calculateRequestsPerSecondEachSecond(llmFinishedTimes.toList())
                }
        } finally {
            llmParallelCallsCount.decrementAndGet()
        }
    }


    private var llmCallSpeedAvg = AtomicInteger(0)
    suspend fun llmCallSpeed(tokensPerSecond: Double) {
        // Each sample carries half the weight, truncated to Int: average 0 with sample 40.7 gives
        // 20, then sample 60 gives 40.
        llmCallSpeedAvg.updateAndGet { (it + tokensPerSecond.toInt()) / 2 }
    }

    private var lastCalculationTime = AtomicLong(0)
    private fun calculateRequestsPerSecondEachSecond(llmFinishedTimes: List<Long>, enforce: Boolean = false) {
        if (llmFinishedTimes.isEmpty()) return

        val currentTime = System.currentTimeMillis()

        // Without enforce, printing happens at most once per second.
        if (!enforce && currentTime - lastCalculationTime.get() < 1000) {
            return // interval hasn't passed yet, skip calculation
        }

        lastCalculationTime.set(currentTime)
        val tenSecondsAgo = currentTime - 10_000

        val builder = StringBuilder()
        builder.append("RPS for the last 10 seconds (total: ${llmCallCount.get()}):")

        // Ten one-second buckets ending at now. With now = 20000 they are [10000,11000) through
        // [19000,20000). A finish at exactly now is therefore not counted.
        for (seconds in 0 until 10) {
            val oneSecondStart = tenSecondsAgo + (seconds * 1000)
            val oneSecondStop = oneSecondStart + 1000

            val count = llmFinishedTimes.count { it in oneSecondStart until oneSecondStop }
            builder.append(ceil(count.toDouble()).toInt().toString() + " ")
        }
        builder.append("\n")
        println(builder)

        if (enforce) {
            // Overall rate is the timestamp count divided by seconds since the first recorded
            // finish; a zero duration gives 0.0.
            val firstRequestTime = llmFinishedTimes.first()
            val totalDurationInSeconds = (currentTime - firstRequestTime) / (1000.0)
            val avgRequestsTotal = if (totalDurationInSeconds > 0) llmFinishedTimes.size / totalDurationInSeconds else 0.0
            println("Average requests/second for entire period $totalDurationInSeconds sec: $avgRequestsTotal")
        }
    }

    override suspend fun chunksSample(sample: List<String>) {
        // With a known file count, every Nth call is sampled, where N = sourceFileCount /
        // maximumSampleSize. For example, 250 files gives N 25, so calls 0, 25, 50 and so on are
        // sampled. Fewer than 10 files give N 0 and nothing is sampled.
        if (stats.get().sourceFileCount > 0L) {
            val everyNFile = stats.get().sourceFileCount / maximumSampleSize
            if (everyNFile > 0 && fileCursor.get() % everyNFile == 0L) {
                stats.updateAndGet { it.copy(chunksSample = stats.get().chunksSample + sample) }
            }
        } else if (stats.get().chunksSample.size < 32 * maximumSampleSize && fileCursor.get() % Random(100).nextInt(2, 1000) == 0L) {
            stats.updateAndGet { it.copy(chunksSample = it.chunksSample + sample) }
        }
        fileCursor.addAndGet(1L)
    }

    fun finish() {
        // Only nonzero counters are copied, so a zero does not overwrite a value loaded from the
        // file.
        if (fetchingVectorTime.get() != 0L)
            stats.getAndUpdate { it.copy(fetchingVectorTime = fetchingVectorTime.get()) }
        if (llmCallTotalTime.get() != 0L)
            stats.getAndUpdate { it.copy(llmCallTotalTime = llmCallTotalTime.get()) }
        if (llmCallCount.get() != 0L)
            stats.getAndUpdate { it.copy(llmCallCount = llmCallCount.get()) }
        if (embedCallCount.get() != 0L)
            stats.getAndUpdate { it.copy(embedCallCount = embedCallCount.get()) }
        if (maxEmbedParallelCallsCount.get() != 0L)
            stats.getAndUpdate { it.copy(embedMaxParallelCalls = maxEmbedParallelCallsCount.get()) }

        val jsonText = json.encodeToString(IndexingDataStats.serializer().nullable, stats.get())
        if (outputFile != null) {
            val file = File(outputFile)
            file.writeText(jsonText)
            logger.info { "Indexing stats saved to $file" }
        } else {
            logger.info { "Indexing stats:\n$jsonText" }
        }
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger { }
        /**
         * Target number of sampled calls; times 32 it also caps the stored chunks when the file
         * count is unknown.
         */
        const val maximumSampleSize = 10
    }

    /**
     * Zero means not yet reported, so the other side is taken. Conflicting nonzero values raise
     * IllegalStateException.
     */
    private fun mergeValue(a: Long, b: Long): Long = when {
        a == 0L -> b
        b == 0L -> a
        else -> error("Cannot merge stats with two non-zero values")
    }
}
