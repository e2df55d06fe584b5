/*
 * Holds settings for a directory-based context strategy and splits them into two objects: common
 * strategy settings (length limit, cache flag) and the path collector's size limit.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector

data class DirectoryStrategyConfiguration(
    val currentFileLengthLimit: Int = 65536,
    val fileSizeLimit: Long = 102400L,
    val cache: Boolean = true
) {
    fun getCommonStrategyConfiguration(): ContextCollectionStrategy.Configuration {
        return ContextCollectionStrategy.Configuration(
            currentFileLengthLimit,
            cache
        )
    }

    /**
     * Each call builds a new object; the default limit is 100 × 1024.
     */
    fun getPathCollectorConfiguration(): PathCollector.Configuration {
        return PathCollector.Configuration(
            fileSizeLimit
        )
    }
}
