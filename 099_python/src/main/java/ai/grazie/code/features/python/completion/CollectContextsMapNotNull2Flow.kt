/*
 * A lazy flow that, when collected, pipes the upstream through
 * CollectContextsMapNotNull2Collector, so the given collector receives declaration contexts.
 */
package ai.grazie.code.features.python.completion

import ai.grazie.code.features.common.completion.CollectedContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CollectContextsMapNotNull2Flow<T, Document>(private val upstream: Flow<T>, private val feature: PythonAiCompletionFeature<T, Document>) : Flow<CollectedContext> {
    override suspend fun collect(collector: FlowCollector<CollectedContext>) {
        // Values are handled one at a time, and the next arrives only after the downstream emit
        // returns.
        upstream.collect(CollectContextsMapNotNull2Collector<T, Document>(collector, feature))
    }
}
