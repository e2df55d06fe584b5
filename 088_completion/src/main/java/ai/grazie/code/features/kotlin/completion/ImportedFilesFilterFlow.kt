/*
 * Wraps a source flow so that collecting it routes every entry through
 * ImportedFilesFilterCollector.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ImportedFilesFilterFlow(
    private val source: Flow<Map.Entry<String, List<String>>>,
    private val excludingPackage: String
) : Flow<Map.Entry<String, List<String>>> {
    override suspend fun collect(collector: FlowCollector<Map.Entry<String, List<String>>>) {
        // Nothing runs until collect, and each collect call collects the source again.
        source.collect(ImportedFilesFilterCollector(collector, excludingPackage))
    }
}
