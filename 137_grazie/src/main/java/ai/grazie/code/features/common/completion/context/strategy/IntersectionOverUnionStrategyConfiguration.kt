/*
 * Holds settings for an intersection-over-union strategy, splitting out common strategy settings
 * and the path collector's size limit, while the threshold and pre-sort limit are read straight
 * from the fields.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector

data class IntersectionOverUnionStrategyConfiguration(
    val currentFileLengthLimit: Int = 65536,
    val fileSizeLimit: Long = 102400L,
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
         * Same values as the recent-files defaults but declared separately, so changing one leaves
         * the other as it is.
         */
        const val DEFAULT_IOU_THRESHOLD: Double = 1e-3
        const val DEFAULT_PRE_SORT_LIMIT: Int = 50
    }
}
