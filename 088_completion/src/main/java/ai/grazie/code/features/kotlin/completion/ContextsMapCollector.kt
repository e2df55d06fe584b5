/*
 * Turns each upstream file value into a CollectedContext that carries one declarations entry from
 * the feature's provider and the name of its context collection strategy.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.features.common.completion.CollectedContext
import kotlinx.coroutines.flow.FlowCollector

internal class ContextsMapCollector(
  private val downstream: FlowCollector<CollectedContext>,
  private val feature: KotlinAiCompletionFeature
) : FlowCollector<Any> {
  override suspend fun emit(file: Any) {
    downstream.emit(
      CollectedContext(
        file,
        listOf(feature.declarationsProvider.collectDeclarations(file)),
        feature.contextCollectionStrategy.name
      )
    )
  }
}
