/*
 * Runs the explain body for one target file inside the client's streaming error handler, keyed by
 * the request uuid and the service's streaming method.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling

import java.io.File

internal suspend fun explainStreaming(
    service: CodeEngineCodeService,
    uuidAsString: String,
    codeExplainFeature: CodeExplainFeature<File, File>,
    targetFile: File,
    params: CodeExplainParams,
) = service.client.withStreamingErrorHandling(uuidAsString, service.streamingMethod) {
    // The body receives the same uuid, so its output matches the wrapper's stream.
    explainBody(codeExplainFeature, targetFile, service, params, uuidAsString)
}
