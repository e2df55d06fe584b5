/*
 * Handles each incoming chunk by either extending the held chunk or emitting it and starting over,
 * keeping its state in the shared pending holder.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase.SyntaxNodeSlice
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class MergeDeclarationSuffixChunksCollector(
  private val pending: Ref.ObjectRef<List<SyntaxNodeSlice>?>,
  private val extractor: CodeDeclarationExtractorBase,
  private val collector: FlowCollector<List<SyntaxNodeSlice>>,
) : FlowCollector<List<SyntaxNodeSlice>> {
  override suspend fun emit(value: List<SyntaxNodeSlice>) {
    val current = pending.element
    when {
      // A suffix chunk that arrives while nothing is held is not merged: it falls to the else
      // branch and starts a new chunk.
      current != null && (extractor.isDeclarationSuffixOnly(value) || extractor.isTrailingCommentSuffix(value)) -> {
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
