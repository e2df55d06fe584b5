/*
 * Wraps a flow of file addresses and passes on every element except those equal to the one address
 * given at construction.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter

private class ExcludingFileFlow(
    private val flow: Flow<FileAddress>,
    private val fileAddress: FileAddress
) : Flow<FileAddress> {
    override suspend fun collect(collector: FlowCollector<FileAddress>) {
        // The filter is built anew on each collect, so every collector re-runs the upstream flow.
        flow.filter { it != fileAddress }.collect(collector)
    }
}
