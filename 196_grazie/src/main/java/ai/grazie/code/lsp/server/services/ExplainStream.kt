/*
 * Runs one explain request as a suspending task. It reads the target file's characters, converts
 * the client's selected range against them, and asks the feature to generate output for that
 * range. Unlike documentation, no object name is passed. The result streams to the client under
 * the given id.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.stringStreamToClient

import java.io.File

internal class ExplainStream(
    private val feature: CodeExplainFeature<File, File>,
    private val targetFile: File,
    private val service: CodeEngineCodeService,
    private val params: CodeExplainParams,
    private val uuidAsString: String
): suspend () -> Unit {
    override suspend fun invoke() {
        val selectedRange = params.selectedRange
        val chars = LSPDocumentProvider.charsByPath(targetFile)
        // The conversion uses the characters read just above, so these two steps stay in this
        // order.
        val range = service.toCETextRange(selectedRange, chars)
        val stream = feature.generate(
            input = targetFile,
            range = range,
        )

        stream.stringStreamToClient(
            id = uuidAsString,
            addStopTokens = false,
            method = service.streamingMethod,
            client = service.client
        )
    }
}
