package ai.grazie.code.features.python.completion

import kotlinx.coroutines.flow.FlowCollector

/**
 * The comparison uses equals. With a null path, only null values are dropped.
 */
class CollectImportedFilter1Collector<T>(private val downstream: FlowCollector<T>, private val path: Any?) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Passes on every value except the path itself
        if (value != path) downstream.emit(value)
    }
}
