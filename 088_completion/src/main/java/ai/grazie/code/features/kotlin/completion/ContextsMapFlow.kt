/*
 * Maps a flow of file values to CollectedContext values; each collect re-collects the upstream
 * through a fresh ContextsMapCollector, so no state is shared between runs.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.features.common.completion.CollectedContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContextsMapFlow(
  private val upstream: Flow<Any>,
  private val feature: KotlinAiCompletionFeature
) : Flow<CollectedContext> {
  override suspend fun collect(collector: FlowCollector<CollectedContext>) =
    upstream.collect(ContextsMapCollector(collector, feature))
}
