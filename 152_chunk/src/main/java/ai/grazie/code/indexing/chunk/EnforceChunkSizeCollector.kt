/*
 * Splits each list of syntax slices coming from upstream into downstream emissions whose span,
 * from the first slice's start offset to the last slice's end offset, is at most maxChunkSize.
 * Each incoming list goes onto a deque used as a stack. Pieces that are split off are pushed to
 * its front, so the remainder is handled next and emissions keep source order. An oversized list
 * is cut at a node boundary where one fits, preferring boundaries that leave meaningful content
 * behind. Otherwise its slices are merged into one node over the tree's text and cut by lines.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase.SyntaxNodeSlice
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.min

private class EnforceChunkSizeCollector(
    private val maxChunkSize: Int,
    private val flow: FlowCollector<List<SyntaxNodeSlice>>,
    private val tree: EmbSyntaxNode,
    private val extractor: CodeDeclarationExtractorBase,
    private val path: Any
) : FlowCollector<List<SyntaxNodeSlice>> {
    override suspend fun emit(value: List<SyntaxNodeSlice>) {
        val stack = ArrayDeque<List<SyntaxNodeSlice>>()
        stack.addLast(value)

        while (stack.isNotEmpty()) {
            // Trimming blank slices at both ends keeps whitespace out of the measured span; a list
            // that is entirely blank is dropped.
            val nodes = stack.removeFirst()
                .dropWhile { it.getTextAsStr().isBlank() }
                .dropLastWhile { it.getTextAsStr().isBlank() }
            if (nodes.isEmpty()) continue
            val from = nodes.first().startOffset
            val to = nodes.last().endOffset

            if (to - from <= maxChunkSize) {
                flow.emit(nodes)
                continue
            }

            val containCallables = nodes.any { it.isCallableHeader() || extractor.isCallable(it.node) || extractor.isCommentNode(it.node) }
            // Candidate i means emitting nodes[0 until i]; with from 0, maxChunkSize 100 and end
            // offsets 40, 90, 150, the candidates are 1 and 2.
            val candidates = (1..<nodes.size).filter { i ->
                val sz = nodes[i - 1].endOffset - from
                sz <= maxChunkSize
            }

            // Prefer the last boundary whose tail has a meaningful node and is not only a declaration suffix.
            val splitAfterDeclaration = candidates.asReversed().firstOrNull { i ->
                val tail = nodes.drop(i)
                tail.any { extractor.isMeaningful(it) } && !extractor.isDeclarationSuffixOnly(tail)
            }

            if (splitAfterDeclaration != null) {
                flow.emit(nodes.take(splitAfterDeclaration))
                // Putting the remainder at the front makes it the next list processed.
                stack.addFirst(nodes.drop(splitAfterDeclaration))
                continue
            }

            if (containCallables) {
                // Otherwise fall back to the last boundary that fits.
                val candidate = candidates.lastOrNull()
                if (candidate != null) {
                    flow.emit(nodes.take(candidate))
                    stack.addFirst(nodes.drop(candidate))
                    continue
                }
            }

            // Isolating the first node lets the next pass treat it alone, where an oversized
            // single node falls through to line splitting.
            if (containCallables && nodes.size > 1) {
                // Process the first node on its own, then the rest.
                stack.addFirst(nodes.drop(1))
                stack.addFirst(nodes.take(1))
                continue
            }

            // Merge the slices into one node and split its text by lines.
            val combinedNode = nodes.minBy { it.depth }.copy(
                text = tree.text.subSequence((from - tree.startOffset).toInt(), (to - tree.startOffset).toInt()),
                startOffset = from,
                endOffset = to
            )

            val lineSplits = extractor.splitTextRangesByLines(combinedNode.getTextAsStr(), maxChunkSize, maxChunkSize, maxChunkSize).toMutableList()
            if (lineSplits.size > 1) {
                // If the last part starts inside the trailing blank/suffix/junk tokens, move part of the previous range into it.
                val lastPart = lineSplits.last()
                val lastTokens = nodes.takeLastWhile { it.getTextAsStr().isBlank() || it.type.isIn(extractor.declarationSuffixTokens) || it.type.isIn(extractor.junkTokens) }
                // Split ranges are relative to the merged text, hence adding from before comparing
                // with absolute offsets.
                if (lastTokens.isNotEmpty() && from + lastPart.first >= lastTokens.first().startOffset) {
                    val prevPart = lineSplits[lineSplits.lastIndex - 1]
                    val lastPartDelta = lastPart.second - prevPart.second
                    val prevPartDelta = prevPart.second - prevPart.first
                    // Example: maxChunkSize 100, prev (0,100), last (100,130) gives min(70, 50) =
                    // 50, so prev becomes (0,50) and last becomes (50,130).
                    val shift = min(maxChunkSize - lastPartDelta, prevPartDelta / 2)
                    if (shift > 0) {
                        lineSplits[lineSplits.lastIndex - 1] = Pair(prevPart.first, prevPart.second - shift)
                        lineSplits[lineSplits.lastIndex] = Pair(prevPart.second - shift, lastPart.second)
                    }
                }
            }

            for ((innerFrom, innerTo) in lineSplits) {
                // A range for which createSlice returns null is skipped.
                val slice = extractor.createSlice(combinedNode, path, innerFrom, innerTo) ?: continue
                flow.emit(listOf(slice))
            }
        }
    }
}
