/*
 * Turns each node union into one Declaration with the extractor, passing the addCodeBlockContext
 * parameter.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode

import kotlinx.coroutines.flow.FlowCollector

class ExtractMapCollector<T>(
    private val downstream: FlowCollector<Declaration>,
    private val extractor: CodeDeclarationExtractorBase,
    private val params: ExtractParameters
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // At runtime only the List type is checked here; the element type is not.
    val nodeUnion = value as List<EmbSyntaxNode>
    downstream.emit(extractor.joinNodeUnion(nodeUnion, params.addCodeBlockContext))
  }
}
