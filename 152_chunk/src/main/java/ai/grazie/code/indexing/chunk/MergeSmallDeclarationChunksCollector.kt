/*
 * Packs consecutive chunks together while the extractor's check against packingLimit allows it,
 * keeps the growing chunk in the shared pending holder, and emits it once the next chunk no longer
 * fits.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase.SyntaxNodeSlice
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class MergeSmallDeclarationChunksCollector(
  private val pending: Ref.ObjectRef<List<SyntaxNodeSlice>?>,
  private val extractor: CodeDeclarationExtractorBase,
  private val packingLimit: Double,
  private val collector: FlowCollector<List<SyntaxNodeSlice>>,
) : FlowCollector<List<SyntaxNodeSlice>> {
  override suspend fun emit(value: List<SyntaxNodeSlice>) {
    // Empty chunks are dropped, so they neither merge with nor flush the held chunk.
    if (value.isEmpty()) return

    val current = pending.element
    when {
      current != null && extractor.canMergeSmallChunks(current, value, packingLimit) -> {
        pending.element = current + value
      }

      current != null -> {
        collector.emit(current)
        pending.element = value
      }

      else -> pending.element = value
    }
  }
}
