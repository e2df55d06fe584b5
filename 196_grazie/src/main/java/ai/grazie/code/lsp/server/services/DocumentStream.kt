/*
 * Runs one documentation request as a suspending task. It reads the target file's characters,
 * converts the client's selected range against them, and asks the feature to generate output for
 * that range and the named object. It then streams the generated strings to the client under the
 * given id.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeDocumentFeature
import ai.grazie.code.lsp.server.features.CodeDocumentParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.stringStreamToClient

import java.io.File

internal class DocumentStream(
    private val feature: CodeDocumentFeature<File, File>,
    private val targetFile: File,
    private val service: CodeEngineCodeService,
    private val params: CodeDocumentParams,
    private val uuidAsString: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        val selectedRange = params.selectedRange
        // The characters are read first because the range conversion on the next line takes them.
        val chars = LSPDocumentProvider.charsByPath(targetFile)
        val range = service.toCETextRange(selectedRange, chars)
        val stream = feature.generate(
            input = targetFile,
            range = range,
            objectToDocument = params.objectName
        )

        // Stop tokens are not added, and the streaming method and client both come from the shared
        // service.
        stream.stringStreamToClient(
            id = uuidAsString,
            addStopTokens = false,
            method = service.streamingMethod,
            client = service.client
        )
    }
}
