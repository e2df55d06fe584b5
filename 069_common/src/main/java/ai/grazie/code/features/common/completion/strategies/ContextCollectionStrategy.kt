package ai.grazie.code.features.common.completion.strategies

import ai.grazie.code.features.common.completion.CollectedContext
import kotlinx.coroutines.flow.Flow

/**
 * Defines a strategy for collecting context data for a specific path and offset.
 */
public interface ContextCollectionStrategy<out Path> {

    /**
     * Collects context data asynchronously and returns a Flow emitting collected contexts.
     *
     * @param path the specific [Path] from which to collect context.
     * @param offset position number in the file from which the context should be collected.
     * @return a Flow emitting collected contexts for the specified path.
     */
    public suspend fun collectContexts(path: @UnsafeVariance Path, offset: Int): Flow<CollectedContext<Path>>
}
