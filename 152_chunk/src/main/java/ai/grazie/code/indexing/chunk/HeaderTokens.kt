package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode

// View of a node cut off where its body starts, i.e. only the declaration header.
class HeaderTokens(node: EmbSyntaxNode, body: EmbSyntaxNode) : EmbSyntaxNode by node {
  override val endOffset = body.startOffset
  /**
   * Offsets are absolute: with the node at 10 and the body at 25, 15 chars are kept.
   */
  override val text: CharSequence = node.text.subSequence(0, (endOffset - node.startOffset).toInt())
}
