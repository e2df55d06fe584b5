/*
 * Contract for a code/document request that takes a per-request uuid and a callback, which starts
 * generation for a path, a range and a target id.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.text.TextRange
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

interface DocumentationSupportHandler {
  fun document(
    params: CodeDocumentParams,
    uuid: String,
    startCodeGeneration: (Path, TextRange, String) -> Unit,
  ): CompletableFuture<CodeDocumentResponse>
}
