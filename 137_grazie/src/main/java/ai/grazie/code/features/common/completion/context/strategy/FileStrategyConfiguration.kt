/*
 * Holds a length limit and cache flag; unlike its siblings it passes no file size limit to any
 * path collector.
 */
package ai.grazie.code.features.common.completion.context.strategy

data class FileStrategyConfiguration(
    val currentFileLengthLimit: Int = 65536,
    val cache: Boolean = true
) {
    fun getCommonStrategyConfiguration(): ContextCollectionStrategy.Configuration {
        return ContextCollectionStrategy.Configuration(
            currentFileLengthLimit,
            cache
        )
    }
}
