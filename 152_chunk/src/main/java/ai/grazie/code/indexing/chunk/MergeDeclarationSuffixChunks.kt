/*
 * Wraps a chunk flow so that chunks judged suffix-only or trailing-comment are appended to the
 * chunk before them, holding one chunk back until the next one arrives.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase.SyntaxNodeSlice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class MergeDeclarationSuffixChunks(
  private val chunks: Flow<List<SyntaxNodeSlice>>,
  private val extractor: CodeDeclarationExtractorBase,
) : Flow<List<SyntaxNodeSlice>> {
  override suspend fun collect(collector: FlowCollector<List<SyntaxNodeSlice>>) {
    val pending = Ref.ObjectRef<List<SyntaxNodeSlice>?>()

    // The collector emits only when a new chunk starts, so the final chunk stays in pending.
    chunks.collect(MergeDeclarationSuffixChunksCollector(pending, extractor, collector))

    // Flush the last accumulated chunk
    pending.element?.let { collector.emit(it) }
  }
}
