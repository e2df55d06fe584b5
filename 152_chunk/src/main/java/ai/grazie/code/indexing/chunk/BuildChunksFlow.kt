/*
 * Turns the ordered syntax node slices of one file into chunks and emits them to a flow collector,
 * in source order. The class only holds its inputs, and each call to collectChunks builds its own
 * stack and buffer. Each node is checked in turn: declaration exits, callable headers, scope
 * exits, declaration boundaries, anchor keywords and size limits, in that order. Depending on the
 * first check that applies, the buffer is flushed, the node is buffered, or the node is split.
 * Split parts go back onto the stack, so they pass through the same checks.
 */
package ai.grazie.code.indexing.chunk

import java.nio.file.Path
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.toList

/**
 * Packs a list of [CodeDeclarationExtractorBase.SyntaxNodeSlice] items into chunks
 * (lists of slices) that are emitted to a [FlowCollector].
 *
 * Nodes are taken from a stack one at a time. Each node is either added to the current buffer
 * or causes the buffer to be flushed at declaration boundaries or when size limits are exceeded.
 * Oversized nodes are split and their parts are pushed back onto the stack.
 */
class BuildChunksFlow(
    private val currentNodes: List<CodeDeclarationExtractorBase.SyntaxNodeSlice>,
    private val receiver: CodeDeclarationExtractorBase,
    private val params: ExtractParameters,
    private val path: Path,
) {

    /**
     * Chunks are emitted in source order. With no input nodes the loop never runs and only the
     * final flush check remains.
     */
    suspend fun collectChunks(collector: FlowCollector<List<CodeDeclarationExtractorBase.SyntaxNodeSlice>>) {
        // The list is reversed so that removeLast yields nodes in their original order: [a, b, c]
        // is stored as [c, b, a], and a is taken first.
        val nodeStack: ArrayDeque<CodeDeclarationExtractorBase.SyntaxNodeSlice> =
            ArrayDeque(currentNodes.reversed())

        // maxBlockSize is the soft budget and the split size for parts, while params.maxChunkSize
        // is the hard cap used for headers, comments and carry spans.
        val maxBlockSize = receiver.blockSize(params)
        // The buffer measures prefix and suffix sizes through the top-level size functions, bound
        // to this receiver.
        val buf = receiver.ChunkBuffer(
            calculatePrefixSize = { nodes -> calculatePrefixSize(receiver, nodes) },
            calculateSuffixSize = { nodes -> calculateSuffixSize(receiver, nodes) },
        )
        while (nodeStack.isNotEmpty()) {
            val currentNode = nodeStack.removeLast()
            // This is a var because it must be recomputed whenever the buffer is partly flushed
            // below.
            var hasContentBeforeCurrent = buf.hasMeaningfulContent()
            // A head is emitted only when real content is buffered and a non-blank, non-junk node
            // leaves the buffered declaration. The carry is kept for the next chunk.
            val shouldEmitHead = hasContentBeforeCurrent &&
                !currentNode.textAsStr.isBlank() &&
                !isIn(currentNode.type, receiver.junkTokens) &&
                buf.exitsDeclaration(currentNode)
            if (shouldEmitHead) {
                collector.emit(buf.headWithoutCarry())
                buf.keepOnlyCarry()
                hasContentBeforeCurrent = buf.hasMeaningfulContent()
            }

            // Every path in this branch ends with continue, so callable headers never reach the
            // size-based packing further down.
            if (currentNode.isCallableHeader()) {
                /** Flush the buffered head before a callable header. */
                val head = buf.headWithoutCarry()
                if (head.any { receiver.isMeaningful(it) } || receiver.isDeclarationSuffixOnly(head)) {
                    collector.emit(head)
                }
                val prefix = buf.carryToPrepend()
                buf.clear()
                // The carry is measured by offsets together with the header. For example, with a
                // prefix starting at 100, a header ending at 700 and maxChunkSize 500, the span is
                // 600, so the carry is emitted alone.
                if (
                    prefix.isNotEmpty() &&
                    currentNode.endOffset - prefix.first().startOffset > params.maxChunkSize
                ) {
                    collector.emit(prefix)
                } else {
                    prefix.forEach { buf.add(it) }
                }
                // The parts of an oversized header are emitted directly after flushing the buffer,
                // not pushed back onto the stack.
                if (currentNode.contentSize > params.maxChunkSize) {
                    if (!buf.isEmpty()) {
                        collector.emit(buf.toList())
                    }
                    buf.clear()
                    receiver.splitOversizedLeaf(currentNode, params.maxChunkSize, path)
                        .collect { c -> collector.emit(c) }
                } else {
                    buf.add(currentNode)
                }
                continue
            }

            // Leaving a statement scope closes the chunk, except for declaration suffix or junk
            // tokens, which stay attached to the buffered content.
            if (hasContentBeforeCurrent && buf.exitsStatementScope(currentNode)) {
                val shouldAttachToDeclaration =
                    isIn(currentNode.type, receiver.declarationSuffixTokens) ||
                        isIn(currentNode.type, receiver.junkTokens)
                if (!shouldAttachToDeclaration) {
                    collector.emit(buf.toList())
                    buf.clear()
                    hasContentBeforeCurrent = false
                }
            }
            val bufHeadNoCarry = buf.headWithoutCarry()
            // A statement list owned by a callable is not treated as a declaration boundary, so a
            // function body falls through to size packing.
            val isStatementListFromCallable = currentNode.declarationOwner
                ?.let { owner -> receiver.isCallable(owner) } == true &&
                isIn(currentNode.type, receiver.statementListTokens)

            // Declaration boundary nodes are emitted whole, with the carry if it fits, and never
            // stay in the buffer.
            if (receiver.isDeclarationBoundary(currentNode) && !isStatementListFromCallable) {
                if (
                    hasContentBeforeCurrent ||
                    receiver.isDeclarationSuffixOnly(bufHeadNoCarry)
                ) {
                    collector.emit(bufHeadNoCarry)
                }
                val prefix = buf.carryToPrepend()
                if (
                    prefix.isNotEmpty() &&
                    currentNode.endOffset -
                    prefix.first().startOffset > params.maxChunkSize
                ) {
                    collector.emit(prefix)
                    collector.emit(listOf(currentNode))
                } else {
                    collector.emit(prefix + currentNode)
                }
                buf.clear()
                continue
            } else if (
                receiver.isAnchorKeyword(currentNode) &&
                    (
                        bufHeadNoCarry.any { receiver.isMeaningful(it) } ||
                            receiver.isDeclarationSuffixOnly(bufHeadNoCarry)
                        )
            ) {
                // An anchor keyword starts a new chunk when the buffered head holds meaningful or
                // suffix-only content. The carry is kept.
                collector.emit(bufHeadNoCarry)
                buf.keepOnlyCarry()
            }

            /**
             * A comment that fits into a chunk but would overflow the buffer starts a new chunk.
             */
            val bufferHasContent = !buf.isEmpty()
            if (
                receiver.isCommentNode(currentNode.node) &&
                    currentNode.contentSize <= params.maxChunkSize &&
                    buf.totalSize + currentNode.contentSize > params.maxChunkSize &&
                    bufferHasContent
            ) {
                collector.emit(buf.toList())
                buf.clear()
            }

            // Meaningful nodes inside a callable do not get the full maxChunkSize allowance from
            // declaration comments or headers.
            val isMeaningfulInCallable =
                receiver.isMeaningful(currentNode) &&
                    currentNode.declarationOwner?.let { receiver.isCallable(it) } == true
            val keepsWithDeclaration =
                !isMeaningfulInCallable &&
                    (buf.containsDeclarationComment(currentNode) || buf.containsCallableHeader())
            val shouldUseSoftMargin =
                !receiver.isCommentNode(currentNode.node) && !keepsWithDeclaration
            // With maxBlockSize 400, sizeSoftMargin 1.2 and maxChunkSize 450, the soft limit is
            // min(480, 450) = 450. Comments and nodes kept with their declaration may fill up to
            // maxChunkSize.
            val maxTotalSize =
                if (shouldUseSoftMargin) {
                    minOf(maxBlockSize * params.sizeSoftMargin, params.maxChunkSize.toDouble())
                } else {
                    params.maxChunkSize.toDouble()
                }
            // reservedTrailingSize is included so that room stays for trailing text tied to the
            // node.
            if (buf.totalSize + currentNode.contentSize + currentNode.reservedTrailingSize <= maxTotalSize) {
                buf.add(currentNode)
            } else if (currentNode.contentSize <= maxBlockSize) {
                // A node that fits a block on its own starts a fresh buffer after the current
                // content is emitted.
                collector.emit(buf.toList())
                buf.resetWith(currentNode)
            } else if (
                isIn(currentNode.type, receiver.atomicDeclarationTokens) ||
                receiver.isCommentNode(currentNode.node)
            ) {
                // Only atomic declarations and comments larger than maxBlockSize reach here.
                // Neither is split to the block size.
                if (!buf.isEmpty()) {
                    collector.emit(buf.headWithoutCarry())
                    buf.keepOnlyCarry()
                }
                if (receiver.isCommentNode(currentNode.node)) {
                    if (currentNode.contentSize > params.maxChunkSize) {
                        receiver.splitOversizedLeaf(currentNode, params.maxChunkSize, path)
                            .collect { c -> collector.emit(c) }
                    } else {
                        buf.add(currentNode)
                    }
                } else {
                    // An atomic declaration goes out in one chunk with whatever carry remains,
                    // even if that chunk exceeds the limits.
                    collector.emit(buf.toList() + currentNode)
                    buf.clear()
                }
            } else {
                // The floor of 1 keeps the budget positive when the buffer already exceeds the
                // block. For example, 400 - 450 = -50 becomes 1.
                val availableSize =
                    (maxBlockSize - buf.totalSize).toLong().coerceAtLeast(1L).toInt()
                val preferredNodeBound = receiver.preferredFirstFragmentSize(
                    currentNode,
                    availableSize,
                    maxBlockSize,
                )
                val minNodeBound = receiver.calculateStatementContinuationSize(
                    currentNode,
                    nodeStack,
                    maxBlockSize,
                )
                // A first fragment the size of a full block cannot share a chunk, so the buffer is
                // flushed first.
                if (preferredNodeBound == maxBlockSize && !buf.isEmpty()) {
                    collector.emit(buf.toList())
                    buf.clear()
                }
                // Split parts are pushed back onto the stack; none may repeat the original node.
                nodeStack.addAll(
                    receiver.splitOversizedLeaf(
                        currentNode,
                        maxBlockSize,
                        path,
                        preferredNodeBound,
                        minNodeBound,
                    ).toList().reversed().also {
                        // A part with the same text as the original would be popped and split
                        // again without end, so this throws IllegalArgumentException instead.
                        require(it.none { n -> n.text == currentNode.text })
                    },
                )
            }
        }

        /**  Final flush to ensure all processed leaves are emitted. */
        if (!buf.isEmpty()) {
            // The remaining buffer, including any carry, forms the last chunk.
            collector.emit(buf.toList())
        }
    }
}
