/*
 * Holds settings for a recent-files snippet strategy: length limit and cache flag go to the common
 * configuration, the file size limit to the path collector, and window size, threshold and
 * pre-sort limit stay on the fields.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector

data class RecentFilesSnippetsStrategyConfiguration(
    val currentFileLengthLimit: Int = 65536,
    val fileSizeLimit: Long = 102400L,
    val iouWindowSize: Int = DEFAULT_IOU_WINDOW_SIZE,
    val iouThreshold: Double? = DEFAULT_IOU_THRESHOLD,
    val preSortLimit: Int? = DEFAULT_PRE_SORT_LIMIT,
    val cache: Boolean = true
) {
    fun getCommonStrategyConfiguration(): ContextCollectionStrategy.Configuration {
        return ContextCollectionStrategy.Configuration(
            currentFileLengthLimit,
            cache
        )
    }

    fun getPathCollectorConfiguration(): PathCollector.Configuration {
        return PathCollector.Configuration(
            fileSizeLimit
        )
    }

    companion object {
        /**
         * Types come from inference (Int, Double, Int), matching the constructor parameters that
         * take these as defaults.
         */
        const val DEFAULT_IOU_WINDOW_SIZE = 60
        const val DEFAULT_IOU_THRESHOLD = 1e-3
        const val DEFAULT_PRE_SORT_LIMIT = 50
    }
}
