/*
 * A flow that, when collected, forwards every upstream value except those equal to path, using
 * CollectImportedFilter1Collector.
 */
package ai.grazie.code.features.python.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CollectImportedFilter1Flow<T>(private val upstream: Flow<T>, private val path: Any?) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(CollectImportedFilter1Collector<T>(collector, path))
    }
}
