/*
 * Resolves the request URI to a file, then runs the find-errors stream inside a logger timer
 * labelled Code Find Errors.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams

import java.io.File

internal suspend fun findErrorsWithTimer(
    params: CodeFindErrorsParams,
    service: CodeEngineCodeService,
    uuidAsString: String,
    codeFindErrorsFeature: CodeFindErrorsFeature<File, File>,
) {
    // Resolution happens outside the timer, so its time is excluded, and a resolution failure
    // skips the streaming call.
    val targetFile = CodeEngineTextDocumentService.resolveAsURItoFile(params.uri)
    CodeEngineCodeService.logger.withTimer({ "Code Find Errors" }) {
        findErrorsStreaming(service, uuidAsString, codeFindErrorsFeature, targetFile, params)
    }
}
