/*
 * Bridges an LSP code-document request to language-specific lookup: subclasses only find the
 * documentation target nearest the caret, while document reads the file text, turns the selection
 * into character offsets, and then either starts generation for that target or returns an empty
 * answer.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.toOffset
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import ai.grazie.text.TextRange
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import java.io.File
import java.util.concurrent.CompletableFuture

@Suppress("UNUSED")
abstract class BaseDocumentationSupportHandler : DocumentationSupportHandler {
  abstract fun findNearestDocumentationTargetForCaret(documentationParams: DocumentationParams): DocumentationTarget?

  override fun document(params: CodeDocumentParams,
                        uuid: String,
                        startCodeGeneration: (File, TextRange, String) -> Unit): CompletableFuture<CodeDocumentResponse> {
    val file = CodeEngineTextDocumentService.resolveAsURItoFile(params.uri)
    val content = runBlocking { LSPDocumentProvider.charsByPath(file) }
    // LSP positions are line/character pairs, so both ends are converted against the loaded text
    // into a TextRange of offsets, which is what the target lookup and the generation callback
    // receive.
    val range = params.selectedRange.toCETextRange(content)
    val target = findNearestDocumentationTargetForCaret(DocumentationParams(content, range))
    return if (target != null) {
      startCodeGeneration(file, range, target.id)

      CompletableFuture.completedFuture(
        CodeDocumentResponse(
          uuid,
          target.rangeToInsertDoc
        )
      )
    } else {
      // With no target, generation is not started and the response carries an empty id and a
      // (-1,-1) range as the "nothing to document" answer.
      CompletableFuture.completedFuture(
        CodeDocumentResponse(
          "", Range(
            Position(-1, -1),
            Position(-1, -1)
          )
        )
      )
    }
  }

  private fun Range.toCETextRange(content: CharSequence): TextRange {
    return TextRange(
      CodeEngineTextDocumentService.toDocumentPosition(start).toOffset(content),
      CodeEngineTextDocumentService.toDocumentPosition(end).toOffset(content)
    )
  }
}
