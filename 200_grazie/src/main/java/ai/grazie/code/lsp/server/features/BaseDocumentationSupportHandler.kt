/*
 * Answers a documentation request by reading the target file, converting the LSP selection into
 * character offsets and asking a subclass for the nearest documentation target. When one is found,
 * the supplied callback starts generation with the file, the offset range and the target's id, and
 * the reply carries the caller's uuid plus the range where the doc should be inserted. Otherwise
 * the reply has an empty id and a range of all -1 positions, which marks that nothing was found.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.Documents
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService.Companion.resolveAsURItoPath
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService.Companion.toDocumentPosition
import ai.grazie.text.TextRange
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.io.path.readText
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

abstract class BaseDocumentationSupportHandler : DocumentationSupportHandler {
    override fun document(params: CodeDocumentParams, uuid: String, startCodeGeneration: (Path, TextRange, String) -> Unit): CompletableFuture<CodeDocumentResponse> {
        val targetFile = resolveAsURItoPath(params.uri)
        // Offsets are computed against the text read from disk, so the LSP positions are resolved
        // against the file's saved contents.
        val documentText: CharSequence = runBlocking { targetFile.readText() }
        val selectedRange = params.selectedRange.toCETextRange(documentText)
        val nearestDocumentationTargetForCaret = findNearestDocumentationTargetForCaret(DocumentationParams(documentText, selectedRange))

        return if (nearestDocumentationTargetForCaret != null) {
            // Generation is kicked off before the already-completed future is returned.
            startCodeGeneration(targetFile, selectedRange, nearestDocumentationTargetForCaret.id)
            CompletableFuture.completedFuture(CodeDocumentResponse(uuid, nearestDocumentationTargetForCaret.rangeToInsertDoc))
        } else {
            CompletableFuture.completedFuture(CodeDocumentResponse("", Range(Position(-1, -1), Position(-1, -1))))
        }
    }

    abstract fun findNearestDocumentationTargetForCaret(documentationParams: DocumentationParams): DocumentationTarget?

    private fun Range.toCETextRange(content: CharSequence): TextRange {
        val startPosition = Documents.toOffset(start.toDocumentPosition(), content)
        val endPosition = Documents.toOffset(end.toDocumentPosition(), content)
        return TextRange(startPosition, endPosition)
    }
}
