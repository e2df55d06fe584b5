/*
 * Resolves the request URI to a file, then runs the streaming explain inside a logger timer
 * labelled Code Explain.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.lsp.server.features.CodeExplainParams

import java.io.File

internal suspend fun explainWithTimer(
    params: CodeExplainParams,
    service: CodeEngineCodeService,
    uuidAsString: String,
    codeExplainFeature: CodeExplainFeature<File, File>,
) {
    // Resolved before the timer starts, so resolution time is not counted, and if resolution
    // throws, the streaming call is never made.
    val targetFile = CodeEngineTextDocumentService.resolveAsURItoFile(params.uri)
    CodeEngineCodeService.logger.withTimer({ "Code Explain" }) {
        explainStreaming(service, uuidAsString, codeExplainFeature, targetFile, params)
    }
}
