/*
 * Wraps an upstream flow of import lines so that each collect strips them through a new
 * ImportsMapCollector.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ImportsMapFlow(private val upstream: Flow<String>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) =
    upstream.collect(ImportsMapCollector(collector))
}
