/*
 * Holds limits, an optional threshold, an optional pre-sort limit and a cache flag, and passes
 * parts of them to the common strategy configuration and the path collector configuration.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector

data class TFIDFStrategyConfiguration(
  val currentFileLengthLimit: Int = 65536,
  val fileSizeLimit: Long = 102400L,
  val tfidfThreshold: Double? = DEFAULT_TFIDF_THRESHOLD,
  val preSortLimit: Int? = DEFAULT_PRE_SORT_LIMIT,
  val cache: Boolean = true,
) {
  companion object {
    const val DEFAULT_TFIDF_THRESHOLD: Double = 1e-3
    const val DEFAULT_PRE_SORT_LIMIT: Int = 20
  }

  /**
   * Only the current-file length limit and the cache flag reach this configuration.
   */
  fun getCommonStrategyConfiguration(): ContextCollectionStrategy.Configuration =
    ContextCollectionStrategy.Configuration(currentFileLengthLimit, cache)

  /**
   * Only fileSizeLimit is passed on here.
   */
  fun getPathCollectorConfiguration(): PathCollector.Configuration =
    PathCollector.Configuration(fileSizeLimit)
}
