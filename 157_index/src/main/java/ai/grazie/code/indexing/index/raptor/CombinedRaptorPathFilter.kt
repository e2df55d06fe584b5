/*
 * Merges several path filters into one decision: each filter is asked about the path, and the
 * answer with the highest priority wins. Atomic counters record how many paths were seen, how many
 * were dropped as None and how many were reduced to AsTree, and toString reports these counts.
 */
package ai.grazie.code.indexing.index.raptor

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

internal class CombinedRaptorPathFilter(
  private vararg val filters: RaptorPathFilter,
) : RaptorPathFilter {

  private val skipped = AtomicInteger(0)
  private val simplified = AtomicInteger(0)
  private val total = AtomicInteger(0)

  override suspend fun shouldIndex(path: Path): RaptorSubtreeSummaryType {
    val results = filters.map { it.shouldIndex(path) }
    // maxBy throws NoSuchElementException when no filters were given. When priorities tie, the
    // first filter's result is kept.
    val result = results.maxBy { it.priority }
    if (result == RaptorSubtreeSummaryType.None) skipped.incrementAndGet()
    if (result is RaptorSubtreeSummaryType.AsTree) simplified.incrementAndGet()
    total.incrementAndGet()
    return result
  }

  override fun toString(): String {
    return "total: ${total.get()}, skipped: ${skipped.get()}, simplified: ${simplified.get()}"
  }
}
