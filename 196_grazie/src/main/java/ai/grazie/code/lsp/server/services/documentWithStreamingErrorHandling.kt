/*
 * Runs documentStringStream inside withStreamingErrorHandling with the service's client,
 * streamingMethod and the request uuid, the same handler the snippet conversion path uses.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeDocumentFeature
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import ai.grazie.text.TextRange
import java.io.File

internal suspend fun CodeEngineCodeService.documentWithStreamingErrorHandling(
    uuidAsString: String,
    codeDocumentFeature: CodeDocumentFeature<File, File>,
    targetFile: File,
    range: TextRange,
    targetId: String,
) = withStreamingErrorHandling(
    client = client,
    uuidAsString = uuidAsString,
    streamingMethod = streamingMethod,
) {
    // Passed as a trailing lambda, so generation runs only when withStreamingErrorHandling invokes
    // it, unlike convertSnippetStreaming, which builds its block before entering the handler.
    documentStringStream(
        codeDocumentFeature = codeDocumentFeature,
        targetFile = targetFile,
        range = range,
        targetId = targetId,
        uuidAsString = uuidAsString
    )
}
