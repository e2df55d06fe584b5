package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase.SyntaxNodeSlice
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapter to convert [emit(doc)] to [emit([doc])]
 *
 * @property collector The list slices collector to wrap.
 */
internal class SliceListCollector5(
        private val collector: FlowCollector<List<SyntaxNodeSlice>>,
) : FlowCollector<SyntaxNodeSlice> {
    /**
     * Suspends until the wrapped collector accepts the single-slice list; its exceptions propagate
     * unchanged to the caller.
     */
    override suspend fun emit(value: SyntaxNodeSlice) {
        collector.emit(listOf(value))
    }
}
