/*
 * Wraps an upstream flow of import paths so that each collect filters them through a new
 * ImportsFilterCollector.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ImportsFilterFlow(private val upstream: Flow<String>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) =
    upstream.collect(ImportsFilterCollector(collector))
}
