/*
 * Splits one oversized node's text into line-based ranges through the extractor, turns each range
 * into a slice of that node, and emits the slices in order, with the last slice carrying
 * reservedTrailingSize.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase.SyntaxNodeSlice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SplitOversizedLeaf(
  private val maxBlockSize: Int,
  private val firstFragmentSize: Int,
  private val reservedTrailingSize: Int,
  private val extractor: CodeDeclarationExtractorBase,
  private val node: SyntaxNodeSlice,
  private val path: Any?,
) : Flow<SyntaxNodeSlice> {
  override suspend fun collect(flow: FlowCollector<SyntaxNodeSlice>) {
    require(maxBlockSize > 0)
    require(firstFragmentSize in 1..maxBlockSize)
    // Keeping the reservation below maxBlockSize keeps the limit handed to the splitter at 1 or
    // more, e.g. 512 - 100 = 412.
    require(reservedTrailingSize in 0 until maxBlockSize)

    // Throws ClassCastException if the slice is not an EmbSyntaxNode.
    val text = (node as EmbSyntaxNode).textAsStr
    val splitNodesWithoutReservation = extractor.splitTextRangesByLines(
      text,
      maxBlockSize,
      firstFragmentSize,
      maxBlockSize - reservedTrailingSize,
    ).mapNotNull { (relativeStart, relativeEndExclusive) ->
      extractor.createSlice(
        node,
        path,
        relativeStart,
        relativeEndExclusive,
      )
    }
    // Null slices are already gone, so lastIndex points at the last slice that remains, and only
    // that slice gets a positive reservation.
    val splitNodes = splitNodesWithoutReservation.mapIndexed { splitIndex, splitNode ->
      if (reservedTrailingSize <= 0 || splitIndex != splitNodesWithoutReservation.lastIndex) {
        splitNode
      }
      else {
        splitNode.copy(reservedTrailingSize = reservedTrailingSize)
      }
    }
    splitNodes.forEach { flow.emit(it) }
  }
}
