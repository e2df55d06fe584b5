/*
 * Runs findErrorsBody inside the client's streaming error handler, keyed by the request uuid and
 * streaming method, as the explain streaming helper does.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling

import java.io.File

internal suspend fun findErrorsStreaming(
    service: CodeEngineCodeService,
    uuidAsString: String,
    codeFindErrorsFeature: CodeFindErrorsFeature<File, File>,
    targetFile: File,
    params: CodeFindErrorsParams,
) = service.client.withStreamingErrorHandling(uuidAsString, service.streamingMethod) {
    // The argument order here differs from this function's own parameter order, so keep them
    // matched when editing.
    findErrorsBody(codeFindErrorsFeature, targetFile, service, params, uuidAsString)
}
