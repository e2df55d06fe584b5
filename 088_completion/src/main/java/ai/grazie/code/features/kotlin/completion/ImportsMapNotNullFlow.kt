/*
 * Wraps an upstream flow of import paths so that each collect turns them into package-and-class
 * pairs and drops the paths that do not match.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ImportsMapNotNullFlow(private val upstream: Flow<String>) : Flow<Pair<String, String>> {
  override suspend fun collect(collector: FlowCollector<Pair<String, String>>) =
    upstream.collect(ImportsMapNotNullCollector(collector))
}
