package ai.grazie.code.agents.project.generate.model.local

import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each source element to its absolute path string, one emission per element, in source order.
 */
class AbsolutePathFlow(
    private val source: Flow<Any?>,
    private val serialization: FileSystemProvider.Serialization<Any?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { collector.emit(serialization.toAbsolutePathString(it)) }
    }
}
