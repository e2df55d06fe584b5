/*
 * Holds settings for a path-distance strategy; fields, defaults and both conversions match the
 * directory configuration, so a change meant for both must be made in each.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector

data class PathDistanceStrategyConfiguration(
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

    fun getPathCollectorConfiguration(): PathCollector.Configuration {
        return PathCollector.Configuration(
            fileSizeLimit
        )
    }
}
