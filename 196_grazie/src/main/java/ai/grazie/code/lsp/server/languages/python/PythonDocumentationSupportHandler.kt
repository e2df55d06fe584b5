/*
 * Finds the Python function or class whose documentation is requested for a selected range,
 * reparsing the whole text on each request. It first walks up from the leaf at the selection
 * start. It then falls back to the sibling nodes spanning the selection under the two ends' common
 * parent. In each pass the first declaration met decides the answer.
 */
package ai.grazie.code.lsp.server.languages.python

import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.endOffsetAsInt
import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.insight.psi.startOffsetAsInt
import ai.grazie.code.lsp.server.features.BaseDocumentationSupportHandler
import ai.grazie.code.lsp.server.features.DocumentationParams
import ai.grazie.code.lsp.server.features.DocumentationTarget
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import ai.grazie.text.TextRange

import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.PythonPsiParser

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

class PythonDocumentationSupportHandler : BaseDocumentationSupportHandler() {

    override fun findNearestDocumentationTargetForCaret(
        documentationParams: DocumentationParams
    ): DocumentationTarget? {
        val documentText = documentationParams.documentText

        val documentSyntaxNode = parse2(
            PythonPsiParser(),
            documentText
        )
        val range = documentationParams.selectedRange

        val offset = range.start
        val startLeaf = documentSyntaxNode.findLeaf(offset)
        // If no leaf is found at the offset, the chain is empty, so only the selection pass can
        // produce a target.
        val caretToTopLevelAncestors = startLeaf?.ancestors() ?: emptySequence()

        val pathFromTopLevelToCaretTarget = findDocumentationTarget(
            documentText = documentText,
            nodes = caretToTopLevelAncestors
        )

        if (pathFromTopLevelToCaretTarget != null) {
            return pathFromTopLevelToCaretTarget
        }

        // Reached only when no declaration encloses the selection start, so a selection covering
        // whole declarations still resolves to the first of them.
        val pathFromTopLevelToSelectionTarget = findDocumentationTarget(
            documentText = documentText,
            nodes = documentSyntaxNode.selection(range)
        )

        return pathFromTopLevelToSelectionTarget
    }

    /**
     * Yields, in order, the children of the two end leaves' common parent that overlap the
     * selection, or nothing if no child does. For a selection [5, 12) and siblings ending at 5, 8
     * and 14, the first is skipped, the one ending at 8 starts the run, and the one ending at 14
     * is the last, because its end reaches 12.
     */
    private fun SyntaxNode.selection(selectionRange: TextRange): Sequence<SyntaxNode> {
        val startNode = findLeaf(selectionRange.start)
        val endNode = findLeaf(selectionRange.endInclusive)
        if (startNode == null || endNode == null) return emptySequence()
        val commonParent = findCommonParent(startNode, endNode) ?: return emptySequence()
        val firstSelectedNode = commonParent.findFirstChild { node ->
            node.endOffsetAsInt > selectionRange.start.toInt()
        }
        return generateSequence(firstSelectedNode) { node ->
            if (node.endOffsetAsInt >= selectionRange.endExclusive) {
                return@generateSequence null;
            }
            node.nextSibling();
        }
    }

    /**
     * Lifts the deeper node until both depths match, then climbs both in step until they meet;
     * returns null when the nodes share no ancestor.
     */
    private fun findCommonParent(element1: SyntaxNode, element2: SyntaxNode): SyntaxNode? {
        if (element1 === element2) {
            return element1
        }

        val depth1 = getDepth(element1)
        val depth2 = getDepth(element2)

        var currentElement1: SyntaxNode? = element1
        var currentElement2: SyntaxNode? = element2

        var depthDiff = depth1 - depth2

        while (depthDiff > 0 && currentElement1 != null) {
            currentElement1 = currentElement1.parent();
            depthDiff--
        }

        while (depthDiff < 0 && currentElement2 != null) {
            currentElement2 = currentElement2.parent()
            depthDiff++
        }

        while (currentElement1 != null && currentElement2 != null && currentElement1 != currentElement2) {
            currentElement1 = currentElement1.parent()
            currentElement2 = currentElement2.parent()
        }

        return currentElement1
    }

    /**
     * Counts the node itself plus every ancestor, so a root has depth 1; only the difference
     * between two depths is used.
     */
    private fun getDepth(syntaxNode: SyntaxNode): Int {
        var depth = 0
        var current: SyntaxNode? = syntaxNode
        while (current != null) {
            current = current.parent()
            depth++
        }
        return depth
    }

    private fun createDocumentationTarget(
        documentText: CharSequence,
        node: SyntaxNode
    ): DocumentationTarget? {
        // Returns null when the declaration has no identifier child; the range is zero-width at
        // the declaration's start, not at its name.
        val identifierNode = node.findFirstChild(PyTokenTypes.IDENTIFIER)
            ?: return null

        val position = CodeEngineTextDocumentService.toLspPosition(
            Documents.toPosition(node.startOffsetAsInt, documentText)
        )

        return DocumentationTarget(identifierNode.text.toString(), Range(position, position))
    }

    private fun findDocumentationTarget(
        documentText: CharSequence,
        nodes: Sequence<SyntaxNode>
    ): DocumentationTarget? {
        for (node in nodes) {
            // The search stops at the first function or class declaration even when it yields
            // null, so no outer declaration is tried after an unnamed inner one.
            val documentationTarget = when (node.type) {
                PyElementTypes.FUNCTION_DECLARATION,
                PyElementTypes.CLASS_DECLARATION -> createDocumentationTarget(
                    documentText,
                    node
                )

                else -> continue
            }

            return documentationTarget
        }
        return null
    }
}
