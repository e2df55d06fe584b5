/*
 * Resolves the request's URI to a File, then runs generateStreaming for that file inside
 * logger.withTimer labelled "Code Generate", so the streamed generation is timed.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeGenerateFeature
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import java.io.File

internal suspend fun CodeEngineCodeService.generateWithTimer(
    params: CodeGenerateParams,
    uuidAsString: String,
    codeGenerateFeature: CodeGenerateFeature<File, File>
) = CodeEngineTextDocumentService.resolveAsURItoFile(params.uri).let { targetFile ->
    CodeEngineCodeService.logger.withTimer({ "Code Generate" }) {
        // The file is resolved before the timer starts, so URI resolution is not part of the timed
        // span.
        generateStreaming(
            uuidAsString,
            codeGenerateFeature,
            params,
            targetFile
        )
    }
}
