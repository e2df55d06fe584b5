/*
 * Filters a flow of node unions: collecting it collects the source through ExtractFilterCollector,
 * which forwards only non-blank unions that the junk filter accepts.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExtractFilterFlow(
    private val source: Flow<List<EmbSyntaxNode>?>,
    private val junkFilter: (Sequence<EmbSyntaxNode?>) -> Boolean,
    private val extractor: CodeDeclarationExtractorBase
) : Flow<List<EmbSyntaxNode?>?> {
  override suspend fun collect(collector: FlowCollector<List<EmbSyntaxNode?>?>) {
    // Nothing runs until collect is called, and each call restarts the source.
    source.collect(ExtractFilterCollector(collector, junkFilter, extractor))
  }
}
