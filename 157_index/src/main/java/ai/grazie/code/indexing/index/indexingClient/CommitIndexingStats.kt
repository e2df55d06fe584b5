/*
 * Holds counters for one commit-indexing run as atomic integers, so they can be incremented
 * concurrently without locks, and prints them as a four-line report.
 */
package ai.grazie.code.indexing.index.indexingClient

import java.util.concurrent.atomic.AtomicInteger

/**
 * Data-class equality compares the AtomicInteger objects by identity, so two instances with equal
 * counts are still unequal.
 */
data class CommitIndexingStats(
  val commitsTotal: AtomicInteger = AtomicInteger(0),
  val commitsIndexed: AtomicInteger = AtomicInteger(0),
  val commitsReused: AtomicInteger = AtomicInteger(0),
  val youTrackUnfurlsFound: AtomicInteger = AtomicInteger(0),
  val youTrackUnfurlsProcessed: AtomicInteger = AtomicInteger(0),
  val githubUnfurlsFound: AtomicInteger = AtomicInteger(0),
  val githubUnfurlsProcessed: AtomicInteger = AtomicInteger(0),
  val llmSummarized: AtomicInteger = AtomicInteger(0),
) {
  override fun toString(): String {
    // Each counter is read separately, so a report taken mid-run may mix values from different
    // moments; trimMargin strips everything up to each "|", leaving the tab.
    return """
        |	commits=${commitsIndexed.get()}/$commitsTotal (reused: ${commitsReused.get()})
        |	youTrackUnfurls=$youTrackUnfurlsProcessed/${youTrackUnfurlsFound}
        |	githubUnfurls=$githubUnfurlsProcessed/${githubUnfurlsFound}
        |	llmSummarized=$llmSummarized
        """.trimMargin()
  }
}
