package ai.grazie.code.features.hcl.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect call collects the upstream once, wrapping the given collector in a new
 * MappedVariablesCollector, so contexts arrive in upstream file order.
 */
internal class MappedVariablesFlow(
  private val upstream: Flow<TerraformFile>,
  private val feature: HclAiCompletionFeature,
) : Flow<CollectedContext?> {
  override suspend fun collect(collector: FlowCollector<CollectedContext?>) {
    upstream.collect(MappedVariablesCollector(collector, feature))
  }
}
