/*
 * Generates an explanation for the selected range of a file, sends the generated stream to the
 * client through stringStreamToClient, and returns the String that call produces.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.stringStreamToClient
import java.io.File

/**
 * Generates the explanation for the selected range and streams it to the client.
 */
internal class ExplainStreamBlock(
    val feature: CodeExplainFeature<File, File>,
    val targetFile: File,
    val service: CodeEngineCodeService,
    val params: CodeExplainParams,
    val uuidAsString: String?
) {
    suspend operator fun invoke(): String =
        with(service) {
            // The LSP range is turned into a text range using the file's characters from
            // LSPDocumentProvider, which therefore needs the document's text. The uuid is passed
            // by the caller, while the streaming method and client come from the service.
            stringStreamToClient(
                feature
                    .generate(
                        targetFile,
                        params.selectedRange.toCETextRange(LSPDocumentProvider.charsByPath(targetFile))
                    ),
                uuidAsString = uuidAsString,
                streamingMethod = streamingMethod,
                client = client,
                false
            )
        }
}
