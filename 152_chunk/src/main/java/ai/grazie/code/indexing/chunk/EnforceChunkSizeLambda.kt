/*
 * Wraps a chunk flow so that invoking it with a collector collects every source chunk through an
 * EnforceChunkSizeCollector, configured with the size limit, syntax tree, extractor and file path.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EnforceChunkSizeLambda(
    private val chunks: Flow<Chunk<EmbSyntaxNode?>>,
    private val maxChunkSize: Int,
    private val tree: EmbSyntaxNode,
    private val extractor: CodeDeclarationExtractorBase,
    private val path: CodeFilePath,
) {
  // Body of the flow builder: re-collects the chunks through the size-enforcing collector.
  suspend operator fun invoke(collector: FlowCollector<Chunk<Chunk<EmbSyntaxNode?>>>) {
    // Each invocation builds a new collector and collects the upstream flow again.
    chunks.collect(
        EnforceChunkSizeCollector(maxChunkSize, collector, tree, extractor, path)
    )
  }
}
