package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode

import kotlinx.coroutines.flow.FlowCollector

class ExtractFilterCollector<T>(
    private val downstream: FlowCollector<T>,
    private val junkFilter: (Sequence<EmbSyntaxNode>) -> Boolean,
    private val extractor: CodeDeclarationExtractorBase
) : FlowCollector<T> {

  override suspend fun emit(value: T) {
    val nodeUnion = value as List<EmbSyntaxNode>
    // Whitespace-only unions are always dropped; others pass if the junk filter accepts them.
    if (nodeUnion.joinToString("") { it.text }.isNotBlank()
        && junkFilter(nodeUnion.asSequence())
    ) {
      downstream.emit(value)
    }
  }
}
