/*
 * Runs one snippet conversion by executing the block from convertSnippetBlock inside
 * withStreamingErrorHandling, keyed by the request uuid and the service's client and
 * streamingMethod.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeConvertSnippetFeature
import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling

internal suspend fun CodeEngineCodeService.convertSnippetStreaming(
    uuidAsString: String,
    codeConvertSnippetFeature: CodeConvertSnippetFeature,
    params: CodeConvertSnippetParams
) {
    // convertSnippetBlock is evaluated as an argument, so it runs, with this service passed in,
    // before the handler is entered; only the block it returns runs inside the handler.
    withStreamingErrorHandling(
        client = client,
        uuidAsString = uuidAsString,
        streamingMethod = streamingMethod,
        block = convertSnippetBlock(codeConvertSnippetFeature, params, uuidAsString, this),
    )
}
