/*
 * Finds the code block tree around a text offset. The text is parsed into a syntax tree, and the
 * child at the clamped offset is picked. If that child is whitespace, the nearest sibling that is
 * neither whitespace nor empty is used instead. The chosen node goes to the code block provider,
 * and the first tree it yields becomes the result. A missing node or an empty sequence gives
 * NoTargetFound, and the class keeps no state between calls.
 */
package ai.grazie.code.features.test.generation.context.parsing

import ai.grazie.code.features.test.generation.result.Error
import ai.grazie.code.features.test.generation.result.Result
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.BlockTypeOptions
import ai.grazie.code.insight.model.CodeBlockTree
import ai.grazie.code.insight.psi.codeblock.PsiCodeBlockProvider
import ai.grazie.code.insight.psi.endOffsetAsInt
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import com.intellij.platform.syntax.element.SyntaxTokenTypes
import fleet.com.intellij.psi.TokenType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.length
import kotlin.math.abs
import kotlin.math.min

class TopLevelCodeBlockAtOffsetProvider {

    suspend fun <Path> extractCodeBlockTree(
        text: CharSequence,
        offset: Int,
        language: Language,
        syntaxNodeProvider: SyntaxNodeProvider<Path>,
        codeBlockProvider: PsiCodeBlockProvider<Path>
    ): Result<CodeBlockTree, Error> {
        val tree = syntaxNodeProvider.parse(text, language)
        val nearestNode = extractNearestNode(tree, offset) ?: return Result.Error(Error.NoTargetFound)
        val codeBlockTreeSequence = codeBlockProvider.collectCodeBlockTreeSequence(nearestNode, BlockTypeOptions())
        return codeBlockTreeSequence.firstOrNull()?.let { Result.Ok(it) } ?: Result.Error(Error.NoTargetFound)
    }

    // When the offset points at whitespace, picks the closest non-empty, non-whitespace sibling on either side.
    private fun extractNearestNode(tree: SyntaxNode, offset: Int): SyntaxNode? {
        val maxOffset = tree.endOffsetAsInt - 1

        // Clamping to the tree's end first and to 0 last keeps the lookup in range. For a tree
        // ending at 10, offset 15 becomes 9; for an empty tree, maxOffset is -1 and the result is
        // 0.
        val normalizedOffset = offset
            .coerceAtMost(maxOffset)
            .coerceAtLeast(0)
        val definitionNode = tree.childByOffset(normalizedOffset) ?: return null

        if (!isWhitespace(definitionNode)) return definitionNode

        var spaceNodeWithNonEmptyBeforeNode: SyntaxNode? = definitionNode
        while (spaceNodeWithNonEmptyBeforeNode != null &&
            (isWhitespace(spaceNodeWithNonEmptyBeforeNode) || spaceNodeWithNonEmptyBeforeNode.length <= 0L)
        ) spaceNodeWithNonEmptyBeforeNode = spaceNodeWithNonEmptyBeforeNode.prevSibling()

        var spaceNodeWithNonEmptyAfterNode: SyntaxNode? = definitionNode
        while (spaceNodeWithNonEmptyAfterNode != null &&
            (isWhitespace(spaceNodeWithNonEmptyAfterNode) || spaceNodeWithNonEmptyAfterNode.length <= 0L)
        ) spaceNodeWithNonEmptyAfterNode = spaceNodeWithNonEmptyAfterNode.nextSibling()

        // Distance uses the unclamped offset. For offset 12, a previous node ending at 10 scores 2
        // and a next node starting at 15 scores 3, so the previous one wins; ties also go to it.
        return listOfNotNull(spaceNodeWithNonEmptyBeforeNode, spaceNodeWithNonEmptyAfterNode).minByOrNull {
            min(abs(offset - it.startOffset), abs(it.endOffset - offset))
        }
    }

    /**
     * Both token types count, so whitespace from either parser is skipped.
     */
    private fun isWhitespace(node: SyntaxNode): Boolean =
        node.type == TokenType.WHITE_SPACE || node.type == SyntaxTokenTypes.WHITE_SPACE
}
