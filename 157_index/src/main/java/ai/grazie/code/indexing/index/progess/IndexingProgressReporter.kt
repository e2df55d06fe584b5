/*
 * Tracks indexing progress and turns cluster counts into percentage updates for an optional
 * listener, with all state kept in atomics. The expected order is to reset, set a stage, set the
 * total, and then add reused and indexed counts only while the stage is INDEXING. onError and
 * onCancelled raise a flag that silences later finish notifications until reset.
 */
package ai.grazie.code.indexing.index.progess

import ai.grazie.code.indexing.model.client.IndexingProgressListener
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * If the listener is null, every notification is skipped, but counters, stage checks and logging
 * still run.
 */
class IndexingProgressReporter(val progressListener: IndexingProgressListener?) {
    private val totalClusters: AtomicInteger = AtomicInteger(0)
    private val reusedClusters: AtomicInteger = AtomicInteger(0)
    private val processedClusters: AtomicInteger = AtomicInteger(0)
    private val currentStage: AtomicReference<IndexingStage> = AtomicReference(IndexingStage.CLUSTERING)
    /**
     * Only onError and onCancelled set this flag, and only reset clears it.
     */
    private val terminated: AtomicBoolean = AtomicBoolean(false)

    fun reset() {
        // Reset also sends the first stage's starting percent to the listener.
        setIndexingStage(IndexingStage.entries.first())
        totalClusters.set(0)
        processedClusters.set(0)
        reusedClusters.set(0)
        terminated.set(false)
    }

    fun setTotalClusters(count: Int) {
        totalClusters.set(count)
    }

    fun setIndexingStage(stage: IndexingStage) {
        // The listener is notified before the stage is stored, so a concurrent count update can
        // still see the previous stage.
        progressListener?.onProgressUpdate(stage.startingPercent)
        currentStage.set(stage)
    }

    fun setClustersReused(newReused: Int) {
        require(currentStage.get() == IndexingStage.INDEXING) {
            "Can't process clusters in stage ${currentStage.get()}"
        }
        // Reused clusters raise no update by themselves, but the next indexed batch counts them
        // toward the percentage.
        reusedClusters.addAndGet(newReused)
    }

    fun setClustersIndexed(newProcessed: Int) {
        require(currentStage.get() == IndexingStage.INDEXING) {
            "Can't process clusters in stage ${currentStage.get()}"
        }
        // This early return runs before the total check, so a batch of zero is accepted even when
        // no total has been set.
        if (newProcessed == 0) {
            return  // Processed zero clusters this time
        }

        val total = totalClusters.get()
        check(total > 0) { "Total clusters is 0, can't process clusters" }

        logProcessedClusters(processedClusters.get(), newProcessed)

        val oldProcessed = reusedClusters.get() + processedClusters.get()
        val updatedProcessed = reusedClusters.get() + processedClusters.addAndGet(newProcessed)
        // For example, with a total of 200 and a capacity of 50, there are 4 clusters per percent.
        // Going from 6 to 10 clusters moves the percent from 1 to 2, so the listener gets
        // startingPercent + 2.
        val clustersPerPercent = total.toDouble() / IndexingStage.INDEXING.percentCapacity

        if (clustersPerPercent > 0) {
            val oldPercent = (oldProcessed / clustersPerPercent).toInt()
                .coerceAtMost(IndexingStage.INDEXING.percentCapacity)
            val newPercent = (updatedProcessed / clustersPerPercent).toInt()
                .coerceAtMost(IndexingStage.INDEXING.percentCapacity)

            // An update is sent only when a whole percent changes.
            if (oldPercent != newPercent) {
                progressListener?.onProgressUpdate(IndexingStage.INDEXING.startingPercent + newPercent)
            }
        }
    }

    private fun logProcessedClusters(currentProcessed: Int, deltaProcessed: Int) {
        val newProcessed = currentProcessed + deltaProcessed
        // A line is logged only when a multiple of LOG_STEP is crossed. For example, 8 + 5 logs
        // 10, and 13 + 25 logs only 30. Reused clusters are not counted here.
        if (currentProcessed / LOG_STEP != newProcessed / LOG_STEP) {
            logger.info { "   Processed file clusters: ${(newProcessed / LOG_STEP) * LOG_STEP}" }
        }
    }

    fun indexingFinished() {
        if (terminated.get()) return
        progressListener?.onProgressUpdate(100)
        // Only indexed clusters are reported as processed, not reused ones.
        progressListener?.onIndexingFinished(totalClusters.get(), processedClusters.get())
    }

    fun revisionAlreadyIndexed(revision: String) {
        if (terminated.get()) return
        progressListener?.onRevisionAlreadyIndexed(revision)
        // The already-indexed case is reported as finished, with the current counts.
        indexingFinished()
    }

    fun onError(e: Throwable) {
        terminated.set(true)
        progressListener?.onError(e)
    }

    fun onCancelled(e: Throwable) {
        terminated.set(true)
        progressListener?.onCancelled(e)
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger {  }
        private const val LOG_STEP = 10
    }
}
