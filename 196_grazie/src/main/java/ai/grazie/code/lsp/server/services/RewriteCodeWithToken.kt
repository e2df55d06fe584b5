/*
 * Rewrites a selected range of a document. The URI is resolved to a File, and its text is read to
 * turn the LSP selection into an engine range. The rewrite flow is then streamed back to the
 * client, all inside runWithToken, a log timer and streaming error handling.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeRewriteFeature
import ai.grazie.code.lsp.server.features.CodeRewriteParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.stringStreamToClient
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import ai.grazie.code.lsp.server.runWithToken
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun CodeEngineCodeService.rewriteCodeWithToken(
    scope: CoroutineScope,
    params: CodeRewriteParams,
    uuidAsString: String,
    codeRewriteFeature: CodeRewriteFeature<File, File>,
) = clients.jwtTokenProvider.runWithToken(scope) {
    val targetFile = CodeEngineTextDocumentService.resolveAsURItoFile(params.uri)

    // Runs under a timer labelled for the log
    CodeEngineCodeService.logger.withTimer({ "Code Rewrite" }) {
        // Errors from reading the text, converting the range or streaming are left to
        // withStreamingErrorHandling, which gets the client and request id.
        withStreamingErrorHandling(client, uuidAsString, streamingMethod) {
            val chars = LSPDocumentProvider.charsByPath(targetFile)
            // The selection is converted using the document's characters, which is why the text is
            // read before generate is called.
            val range = params.selectedRange.toCETextRange(chars)

            val flow = codeRewriteFeature.generate(params.instructions, targetFile, range)
            // The flow goes straight to the client, tagged with uuidAsString and streamingMethod.
            flow.stringStreamToClient(uuidAsString, streamingMethod, client, false)
        }
    }
}
