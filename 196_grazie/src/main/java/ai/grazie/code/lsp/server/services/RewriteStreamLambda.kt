/*
 * Runs a code rewrite on a selected range of a file and sends the generated stream to the LSP
 * client. The selection is converted to the engine's range type using the file's characters, and
 * then generation starts.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeRewriteFeature
import ai.grazie.code.lsp.server.features.CodeRewriteParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.stringStreamToClient

import java.io.File

internal class RewriteStreamLambda(
  private val codeRewriteFeature: CodeRewriteFeature<File, File>,
  private val params: CodeRewriteParams,
  private val targetFile: File,
  private val service: CodeEngineCodeService,
  private val uuidAsString: String
) : suspend () -> Unit {
  override suspend fun invoke() {
    val flow =
      codeRewriteFeature.generate(
        params.instructions,
        targetFile,
        service.toCETextRange(
          params.selectedRange,
          LSPDocumentProvider.charsByPath(targetFile)
        )
      )
    // The uuid string tags this stream for the client. The service supplies both the streaming
    // method and the client connection.
    stringStreamToClient(
      flow,
      uuidAsString,
      service.streamingMethod,
      service.client,
      false
    )
  }
}
