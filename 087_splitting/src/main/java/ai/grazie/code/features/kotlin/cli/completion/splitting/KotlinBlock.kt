package ai.grazie.code.features.kotlin.cli.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.advanceBackThroughLineBreaks
import ai.grazie.code.features.common.cli.completion.splitting.advanceThroughLineBreaksIfEnabled
import ai.grazie.code.features.common.cli.completion.splitting.singleOrRandom
import ai.grazie.code.features.common.cli.completion.splitting.lineRanges
import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.endOffsetAsInt
import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.insight.psi.isInside
import ai.grazie.code.insight.psi.isRoot

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.org.jetbrains.kotlin.kmp.lexer.KtTokens
import fleet.org.jetbrains.kotlin.kmp.parser.KtNodeTypes

import kotlin.math.max
import kotlin.random.Random

internal fun findEnclosingBlockEnd(offset: Int, text: String, root: SyntaxNode, random: Random, fastForwardNewlines: Boolean): Int? {
  // Try to find an enclosing block.
  val block = findEnclosingBlock(offset, root) ?: return null

  // Top level.
  // In this case, we try to find the first line from the offset on that starts inside the block of an enclosing
  // declaration. If this is not possible, we fall back to the end of the root.
  if (block.isRoot) {
    // Lines that end before the offset are skipped. The cut ends at the start of the first later
    // line that begins inside a non-root block, or at the end of the root if there is no such
    // line.
    val blockEnd = text.lineRanges(true)
      .dropWhile { it.endExclusive < offset }
      .map { it to findEnclosingBlock(it.start, root) }
      .firstOrNull { (_, lineBlock) -> lineBlock != null && !lineBlock.isRoot }
      ?.first?.start
      ?: root.endOffsetAsInt
    // Without fast-forwarding, the cut is moved back before the line breaks preceding the block
    // start.
    return if (!fastForwardNewlines) advanceBackThroughLineBreaks(blockEnd, text) else blockEnd
  }

  // This splitter searches for the first beginning of a statement.
  return KotlinBlockBeginningSplitter(text, random, fastForwardNewlines)
    .processNode(block)
    .singleOrRandom(random)
    ?.endExclusive
}

internal fun hasSameBlockAndScope(offset1: Int, offset2: Int, root: SyntaxNode): Boolean {
  if (offset1 > offset2) {
    // Normalize the order of the offsets.
    return hasSameBlockAndScope(offset2, offset1, root)
  }

  val startLeaf = root.findLeaf(offset1) ?: return false
  val endLeaf = root.findLeaf(offset2) ?: return false
  val (startBlock, startBlockScope) = findEnclosingBlockAndScope(startLeaf) ?: return false
  val (endBlock, endBlockScope) = findEnclosingBlockAndScope(endLeaf) ?: return false

  // If we're in the same block and scope, that's easy to check.
  // Note that **we have to check** if they're both null, because some blocks have no scope.
  if ((startBlock == endBlock) && (startBlockScope == endBlockScope || (startBlockScope != null && endBlockScope == null))) {
    // This also accepts a start inside a scope with the end in the same block but outside any
    // scope. The reverse case is rejected.
    return true
  }

  // That's an interesting scenario. Normally, this should never be possible, since cut points should be on the same level.
  // However, consider this case:
  // class Foo {
  //   val x: Int
  //     get() {
  //       <cursor> // foo
  //       // end
  //     }
  // }
  // If the current cursor is within the getter of the property, then we may up getting a cut point which begins
  // in the class, and not the property getter. So we have to special case.
  val enclBlockForStart = findEnclosingBlock(startBlock)
  // The start's block must sit directly in the end's block. If that block has a scope, the start
  // offset must also lie inside it.
  if (enclBlockForStart == endBlock && (endBlockScope == null || offset1.isInside(endBlockScope))) {
    return true
  }

  return false
}

internal fun suffixStartsInTheChildScope(cut: CutPoint, text: String, root: SyntaxNode): Boolean {
  // The search starts at the cut end moved back before its line breaks, and the suffix is probed
  // on the line after them.
  val cutEndIndent = advanceBackThroughLineBreaks(cut.endExclusive, text)
  val nextLine = advanceThroughLineBreaksIfEnabled(cut.endExclusive, text, true)

  // We're trying to find the last correct solution for the right split point.
  // We start from the maximum end of the indentation and previous newline,
  // but do not go into previous statements.
  val earliestEndIndent = max(cut.start, Documents.getCurrentLineBeginning(text, cutEndIndent))

  // Walk back from the end of the indentation to the earliest allowed position.
  for (endIndent in cutEndIndent downTo earliestEndIndent) {
    // Positions are tried from right to left. The first match wins, and the search never goes past
    // the cut start.
    if (secondOffsetStartsInTheChildScope(endIndent, nextLine, root)) {
      return true
    }
  }

  return false
}

private fun secondOffsetStartsInTheChildScope(offset1: Int, offset2: Int, root: SyntaxNode): Boolean {
  val startLeaf = root.findLeaf(offset1) ?: return false
  val endLeaf = root.findLeaf(offset2) ?: return false
  val (startBlock, startBlockScope) = findEnclosingBlockAndScope(startLeaf) ?: return false
  val (endBlock, endBlockScope) = findEnclosingBlockAndScope(endLeaf) ?: return false
  // Both offsets in the same block.
  if (startBlock == endBlock) {
    // startBlockScope == null && endBlockScope != null means that startBlock = endBlock
    // and the prompt is before `{` and the completion is inside the body of the scope.
    if (startBlockScope == null && endBlockScope != null) {
      return true
    }
  }
  // Another case is when the document is in a block, and the completion is in a child block.
  // Generally, this also happens inside methods, but for simplicity, we'll have a more relaxed rule.
  val endBlockParent = findEnclosingBlock(endBlock)
  // Root is excluded, so top-level declarations never count as child blocks of the root.
  if ((endBlockParent != null && !endBlockParent.isRoot) && endBlockParent == startBlock) {
    return true
  }

  return false
}

/**
 * Finds the enclosing block of the leaf at [offset].
 */
private fun findEnclosingBlock(offset: Int, root: SyntaxNode): SyntaxNode? {
  val startLeaf = root.findLeaf(offset) ?: return null
  return findEnclosingBlock(startLeaf)
}

private fun findEnclosingBlock(node: SyntaxNode): SyntaxNode? {
  // The walk starts at the parent, so a block passed in yields the next outer block. Root is a
  // block, so the result is null only for a node without a parent.
  return generateSequence(node.parent()) { it.parent() }.firstOrNull { it.isBlock }
}

private val SyntaxNode.isBlock: Boolean
  get() {
    if (isRoot) {
      return true
    }
    return when (type) {
      KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION -> true
      KtNodeTypes.FUN -> true
      KtNodeTypes.FOR, KtNodeTypes.WHILE, KtNodeTypes.DO_WHILE -> true
      // Technically not true, I should handle the `else if` case separately, but this optimization should be fine.
      KtNodeTypes.IF -> parent()?.type != KtNodeTypes.ELSE
      KtNodeTypes.WHEN -> true
      KtNodeTypes.TRY -> true
      KtNodeTypes.LAMBDA_EXPRESSION -> true
      // A property is a block only when it has an accessor.
      KtNodeTypes.PROPERTY -> findFirstChild(KtNodeTypes.PROPERTY_ACCESSOR) != null
      else -> false
    }
  }

private fun findEnclosingBlockAndScope(leaf: SyntaxNode): Pair<SyntaxNode, SyntaxNode?>? {
  // Only leaves are accepted. Any other node fails with IllegalArgumentException.
  require(leaf.children().none())
  val block = findEnclosingBlock(leaf) ?: return null
  val scope = block.findEnclosingScope(leaf)
  return block to scope
}

/**
 * Finds the enclosing scope. Scope is the inner body, when a "{" is opened
 * after the declaration of the block and is closed before its end.
 *
 * The existence of a scope, of course, depends on the block.
 */
private fun SyntaxNode.findEnclosingScope(leaf: SyntaxNode): SyntaxNode? = when (type) {
  KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION -> children().singleOrNull { it.type == KtNodeTypes.CLASS_BODY && leaf.isInside(it) }
  KtNodeTypes.FUN -> children().singleOrNull { it.type == KtNodeTypes.BLOCK && leaf.isInside(it) }
  // Only accessors with a BLOCK body give a scope, so expression-bodied accessors have none.
  KtNodeTypes.PROPERTY -> children().filter { it.type == KtNodeTypes.PROPERTY_ACCESSOR }.mapNotNull { it.findFirstChild(KtNodeTypes.BLOCK) }.singleOrNull { leaf.isInside(it) }
  KtNodeTypes.FOR, KtNodeTypes.WHILE, KtNodeTypes.DO_WHILE -> children().singleOrNull { it.type == KtNodeTypes.BODY && leaf.isInside(it) }
  KtNodeTypes.IF -> {
    // Children are checked in order, and the first one containing the leaf decides the scope.
    val childContainingLeaf = children().firstOrNull { leaf.isInside(it) }
    if (childContainingLeaf == null) {
      null
    } else when {
      childContainingLeaf.type == KtNodeTypes.THEN -> childContainingLeaf
      childContainingLeaf.type == KtNodeTypes.ELSE -> {
        // else if expression -> this is another if
        // The following logic is really fragile!
        val elseIf = childContainingLeaf.children().singleOrNull()?.takeIf { it.type == KtNodeTypes.IF }
        if (elseIf != null) {
          // Recursing walks the `else if` chain, so the scope is the innermost THEN or ELSE that
          // holds the leaf.
          elseIf.findEnclosingScope(leaf)
        } else {
          childContainingLeaf
        }
      }
      // For white space, the scope is resolved for the sibling that follows it, taken as the leaf.
      childContainingLeaf.type == KtTokens.WHITE_SPACE -> {
        // Ah, some white space means that we've gotten into the ELSE block of IF,
        // which itself does not return anything.
        children()
          .iterator()
          .asSequence()
          .zipWithNext()
          .firstOrNull { it.first == childContainingLeaf }
          ?.second
          ?.let { findEnclosingScope(it) }
      }
      else -> null
    }
  }
  KtNodeTypes.WHEN -> children().singleOrNull { it.type == KtNodeTypes.WHEN_ENTRY && leaf.isInside(it) }
  // The try body, each catch block and the finally block each count as a scope. A leaf in a catch
  // parameter has no scope.
  KtNodeTypes.TRY -> {
    val blockPredicate: (SyntaxNode) -> Boolean = { it.type == KtNodeTypes.BLOCK }
    val body = children().filter(blockPredicate)
    val catchBlocks = children().filter { it.type == KtNodeTypes.CATCH }
      .mapNotNull { it.findFirstChild(blockPredicate) }
    val finallyBlocks = children().filter { it.type == KtNodeTypes.FINALLY }
      .mapNotNull { it.findFirstChild(blockPredicate) }

    (body + catchBlocks + finallyBlocks).singleOrNull { leaf.isInside(it) }
  }
  else -> null
}
