/*
 * Runs the code-rewrite stream for one request inside client.withStreamingErrorHandling, which
 * receives the request id and streamingMethod, in the same way as generateStreaming.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeRewriteFeature
import ai.grazie.code.lsp.server.features.CodeRewriteParams
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import java.io.File

internal suspend fun CodeEngineCodeService.rewriteStreaming(
    uuidAsString: String,
    codeRewriteFeature: CodeRewriteFeature<File, File>,
    params: CodeRewriteParams,
    targetFile: File
) = client.withStreamingErrorHandling(uuidAsString, streamingMethod) {
    // rewriteStreamingBlock takes the id as its last argument.
    rewriteStreamingBlock(codeRewriteFeature, params, targetFile, uuidAsString)
}
