/*
 * Resolves the request URI to a file, then runs the streaming find-errors step inside a logger
 * timer labelled Code Find Errors.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import java.io.File

internal suspend fun CodeEngineCodeService.findErrorsTimed(
    uuid: String,
    feature: CodeFindErrorsFeature<File, File>,
    params: CodeFindErrorsParams,
) {
    // Resolving happens outside the timer, so only the streaming step is timed.
    val targetFile = CodeEngineTextDocumentService.resolveAsURItoFile(params.uri)
    CodeEngineCodeService.logger.withTimer({ "Code Find Errors" }) {
        findErrorsWithStreaming(uuid, feature, targetFile, params)
    }
}
