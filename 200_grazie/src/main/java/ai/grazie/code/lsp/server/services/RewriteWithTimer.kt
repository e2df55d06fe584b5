/*
 * Resolves the request's URI to a File and runs rewriteStreaming on it inside logger.withTimer
 * labelled "Code Rewrite", which times the streamed rewrite.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeRewriteFeature
import ai.grazie.code.lsp.server.features.CodeRewriteParams
import java.io.File

internal suspend fun CodeEngineCodeService.rewriteWithTimer(
    params: CodeRewriteParams,
    uuidAsString: String,
    codeRewriteFeature: CodeRewriteFeature<File, File>
) = CodeEngineTextDocumentService.resolveAsURItoFile(params.uri).let { targetFile ->
    CodeEngineCodeService.logger.withTimer({ "Code Rewrite" }) {
        // The file is resolved before the timer starts, so URI resolution is not part of the timed
        // span.
        rewriteStreaming(
            uuidAsString,
            codeRewriteFeature,
            params,
            targetFile
        )
    }
}
