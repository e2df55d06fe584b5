/*
 * Searches a syntax tree built by the subclass's parse for a documentation target. Candidates come
 * first from the nodes under the common ancestor of the leaves at both ends of the selection, and
 * then from the ancestors of the start leaf. Subclasses decide which node qualifies through
 * findDocumentationTarget, and the first non-null answer in sequence order wins.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.insight.psi.getEndOffsetAsInt
import ai.grazie.text.TextRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.findFirstChild
import kotlin.sequences.Sequence
import kotlin.sequences.emptySequence
import kotlin.sequences.generateSequence

/**
 * Searches for a documentation target first among the nodes covered by the selected range,
 * then among the ancestors of the leaf at the start of the selection.
 */
abstract class DocumentationTargetSearchingSupportHandler : BaseDocumentationSupportHandler() {

    /**
     * Find a documentation target for [node]
     */
    abstract fun findDocumentationTarget(node: SyntaxNode, documentText: CharSequence): DocumentationTarget?

    abstract fun parse(documentText: CharSequence): SyntaxNode

    override fun findNearestDocumentationTargetForCaret(documentationParams: DocumentationParams): DocumentationTarget? {
        val documentText = documentationParams.documentText
        val documentSyntaxNode = parse(documentText)
        val selectedRange = documentationParams.selectedRange
        // 1) Check the nodes covered by the selected range for a documentation target
        // 2) If there is none, check the ancestors of the leaf at the start of the selected range
        return (selection(documentSyntaxNode, selectedRange).firstDocumentationTarget(documentText) ?: run {
            // If no leaf exists at the start offset, the fallback sees an empty sequence and the
            // result is null.
            val pathFromRootToNearestLeaf = findLeaf(documentSyntaxNode, selectedRange.start)?.ancestors() ?: emptySequence()
            pathFromRootToNearestLeaf.firstDocumentationTarget(documentText)
        })
    }

    private fun selection(topLevelNode: SyntaxNode, selectionRange: TextRange): Sequence<SyntaxNode> {
        val startNode = findLeaf(topLevelNode, selectionRange.start)
        val endNode = findLeaf(topLevelNode, selectionRange.endInclusive)
        // A missing leaf at either end yields an empty selection, so only the fallback search
        // runs.
        if (startNode == null || endNode == null) return emptySequence()
        val commonParent = findCommonParent(startNode, endNode) ?: return emptySequence()
        // Picks the first child ending past the start; e.g. children ending at 10, 20, 30 with
        // start 12 pick the one ending at 20.
        val firstSelectedNode = commonParent.findFirstChild { it.getEndOffsetAsInt() > selectionRange.start }
        // Siblings keep being added while the current node ends before endExclusive, so the node
        // reaching the end is still included; a null first node gives an empty sequence.
        return generateSequence(firstSelectedNode) { node ->
            if (node.getEndOffsetAsInt() < selectionRange.endExclusive) node.nextSibling() else null
        }
    }

    private fun findCommonParent(element1: SyntaxNode, element2: SyntaxNode): SyntaxNode? {
        if (element1 === element2) return element1
        // Lifts the deeper node until the depths match (depths 5 and 3 lift element1 twice), then
        // climbs both in lockstep until they meet; null means no shared ancestor.
        var depth1 = getDepth(element1)
        var depth2 = getDepth(element2)

        var parent1: SyntaxNode? = element1
        var parent2: SyntaxNode? = element2

        while (depth1 > depth2 && parent1 != null) {
            parent1 = parent1.parent()
            depth1--
        }

        while (depth2 > depth1 && parent2 != null) {
            parent2 = parent2.parent()
            depth2--
        }

        while (parent1 != null && parent2 != null && parent1 != parent2) {
            parent1 = parent1.parent()
            parent2 = parent2.parent()
        }

        return parent1
    }

    private fun getDepth(syntaxNode: SyntaxNode?): Int {
        // Counts the node itself plus each ancestor, so a root has depth 1; only the difference
        // between the two depths matters.
        var depth = 0
        var currentSyntaxNode = syntaxNode
        while (currentSyntaxNode != null) {
            currentSyntaxNode = currentSyntaxNode.parent()
            depth++
        }
        return depth
    }

    private fun Sequence<SyntaxNode>.firstDocumentationTarget(documentText: CharSequence): DocumentationTarget? =
        firstNotNullOfOrNull { statement -> findDocumentationTarget(statement, documentText) }
}
