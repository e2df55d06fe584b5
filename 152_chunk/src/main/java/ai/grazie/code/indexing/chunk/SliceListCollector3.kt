package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase.SyntaxNodeSlice
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapter to convert [emit(doc)] to [emit([doc])]
 *
 * @property collector The list slices collector to wrap.
 */
internal class SliceListCollector3(
        private val collector: FlowCollector<List<SyntaxNodeSlice>>,
) : FlowCollector<SyntaxNodeSlice> {
    /**
     * Each slice goes out alone as a one-element list, so slices are never batched here.
     */
    override suspend fun emit(value: SyntaxNodeSlice) {
        collector.emit(listOf(value))
    }
}
