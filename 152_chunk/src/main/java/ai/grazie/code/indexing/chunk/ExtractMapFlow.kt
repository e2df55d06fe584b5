/*
 * Maps a flow of node unions to Declarations: each collect call runs the source through
 * ExtractMapCollector, which emits one Declaration per upstream union, in order.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExtractMapFlow(
    private val source: Flow<List<EmbSyntaxNode>?>,
    private val extractor: CodeDeclarationExtractorBase,
    private val params: ExtractParameters
) : Flow<Declaration> {
  override suspend fun collect(collector: FlowCollector<Declaration>) {
    source.collect(ExtractMapCollector(collector, extractor, params))
  }
}
