package ai.grazie.code.features.hcl.completion

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each Terraform file to a collected context, built by the feature from that file's variable
 * and locals blocks, and emits it downstream only when non-null.
 */
internal class MappedVariablesCollector(
  private val collector: FlowCollector<CollectedContext?>,
  private val feature: HclAiCompletionFeature,
) : FlowCollector<TerraformFile> {
  override suspend fun emit(value: TerraformFile, ) {
    val flow = feature.variablesProvider.collectVariableAndLocalsBlocks(value)
    feature.toCollectedContext(flow, value)?.let { collector.emit(it) }
  }
}
