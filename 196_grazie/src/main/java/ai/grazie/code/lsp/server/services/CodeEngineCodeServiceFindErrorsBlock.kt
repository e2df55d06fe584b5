/*
 * Streams find-errors results for a selection: it reads the document's characters, converts the
 * LSP selection into the engine's text range, asks the feature for a flow over that range, and
 * forwards the flow to the client under the request's id.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.stringStreamToClient
import java.io.File

internal class CodeEngineCodeServiceFindErrorsBlock(
    private val codeFindErrorsFeature: CodeFindErrorsFeature<File, File>,
    private val targetFile: File,
    private val service: CodeEngineCodeService,
    private val params: CodeFindErrorsParams,
    private val uuidAsString: String,
) {
    suspend operator fun invoke() {
        val selectedRange = params.selectedRange
        val chars = LSPDocumentProvider.charsByPath(targetFile)
        // toCETextRange gets the characters along with the selection, so the text must be read
        // before the conversion.
        val range = service
            .toCETextRange(selectedRange, chars)
        val flow = codeFindErrorsFeature.generate(
            targetFile,
            range
        )
        // The service's streaming method and client carry the results, tagged with uuidAsString.
        flow.stringStreamToClient(
            uuidAsString,
            service.streamingMethod,
            service.client,
            false
        )
    }
}
