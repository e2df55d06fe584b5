/*
 * Runs the code-generation stream for one request inside client.withStreamingErrorHandling, which
 * receives the request id string and streamingMethod.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeGenerateFeature
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import java.io.File

internal suspend fun CodeEngineCodeService.generateStreaming(
    uuidAsString: String,
    codeGenerateFeature: CodeGenerateFeature<File, File>,
    params: CodeGenerateParams,
    targetFile: File
) = client.withStreamingErrorHandling(uuidAsString, streamingMethod) {
    // The same id is also forwarded unchanged to the block.
    generateStreamingBlock(codeGenerateFeature, params, targetFile, uuidAsString)
}
