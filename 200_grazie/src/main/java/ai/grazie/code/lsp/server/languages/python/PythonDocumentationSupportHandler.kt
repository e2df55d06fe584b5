/*
 * Supplies the Python parser and the per-node check for the shared documentation target search,
 * covering function and class declarations. A target needs a name and a line break after the
 * header. The siblings that follow that line break are scanned for a docstring. If one appears
 * before the next line break, its range is returned; otherwise the result is an empty range just
 * after the first line break.
 */
package ai.grazie.code.lsp.server.languages.python

import ai.grazie.code.files.model.toPosition
import ai.grazie.code.insight.psi.getEndOffsetAsInt
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.lsp.server.features.DocumentationTarget
import ai.grazie.code.lsp.server.features.DocumentationTargetSearchingSupportHandler
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService.Companion.toLspPosition

import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.next
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.PythonPsiParser

import org.eclipse.lsp4j.Range

class PythonDocumentationSupportHandler : DocumentationTargetSearchingSupportHandler() {
    override fun parse(documentText: CharSequence): SyntaxNode {
        return parse2(PythonPsiParser(), documentText)
    }

    override fun findDocumentationTarget(node: SyntaxNode, documentText: CharSequence): DocumentationTarget? {
        return when (node.type) {
            PyElementTypes.FUNCTION_DECLARATION, PyElementTypes.CLASS_DECLARATION -> {

                // A declaration without an identifier child, or without any line break child,
                // gives no target at all.
                val identifierNode = node.findFirstChild(PyTokenTypes.IDENTIFIER) ?: return null

                val lineBreak = node.findFirstChild(PyTokenTypes.LINE_BREAK) ?: return null

                // A docstring, if present, lies between the first line break and the next one
                var cur: SyntaxNode? = lineBreak.next()

                // Only the first docstring in that stretch counts, and the return below leaves the
                // whole method at once.
                while (cur != null && cur.type != PyTokenTypes.LINE_BREAK) {
                    if (cur.type == PyTokenTypes.DOCSTRING) {
                        val start = cur.getStartOffsetAsInt().toPosition(documentText)
                        val end = cur.getEndOffsetAsInt().toPosition(documentText)

                        return DocumentationTarget(identifierNode.text.toString(), Range(start.toLspPosition(), end.toLspPosition()))
                    }

                    cur = cur.next()
                }

                // In the fallback, start and end are the same position, taken from the line
                // break's end offset, so the range is zero-width right after the header line.
                lineBreak.run {
                    val lineBreakPos = getEndOffsetAsInt().toPosition(documentText).toLspPosition()

                    DocumentationTarget(identifierNode.text.toString(), Range(lineBreakPos, lineBreakPos))
                }
            }
            else -> null
        }
    }
}
